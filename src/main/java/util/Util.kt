package util

import android.content.Context
import android.net.Uri

import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CompletableFuture

/** Completes a pending result. */
class Completer : CompletableFuture<Any?>() {
    fun trySetResult(value: Any?): Boolean = complete(value)
}

object SupportUtils {
    /** name cut to the 127 characters that Android allows a trace section. */
    fun traceName(name: String): String = name.take(127)

    /** The file at uri mapped read-only, null when it can't be opened. */
    fun mapFontFile(context: Context, uri: Uri): ByteBuffer? = try {
        context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).channel.use {
                it.map(FileChannel.MapMode.READ_ONLY, 0, it.size())
            }
        }
    } catch (e: IOException) {
        null
    }
}
