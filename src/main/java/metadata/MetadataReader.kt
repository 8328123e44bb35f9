package metadata

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads the emoji metadata that a font keeps in the `Emji` entry of its OpenType `meta` table. */
object MetadataReader {
    private const val META_TAG = 0x6d657461
    private const val EMJI_TAG = 0x456d6a69

    fun read(buffer: ByteBuffer): ByteBuffer {
        val font = buffer.duplicate().order(ByteOrder.BIG_ENDIAN)
        // The offset table: version, numTables, three search fields, then 16-byte table records of
        // tag, checksum, offset and length.
        val tables = font.getShort(4).toInt() and 0xffff
        val record = (0 until tables).firstOrNull { font.getInt(12 + 16 * it) == META_TAG }
            ?: throw IOException("Cannot read metadata.")
        val meta = font.getInt(12 + 16 * record + 8)
        // The meta table: version, flags, reserved, the map count, then 12-byte maps of tag, data
        // offset from the table's start and data length.
        val maps = font.getInt(meta + 12)
        val entry = (0 until maps).firstOrNull { font.getInt(meta + 16 + 12 * it) == EMJI_TAG }
            ?: throw IOException("Cannot read metadata.")
        val map = meta + 16 + 12 * entry
        val start = meta + font.getInt(map + 4)
        font.limit(start + font.getInt(map + 8)).position(start)
        return font.slice()
    }
}
