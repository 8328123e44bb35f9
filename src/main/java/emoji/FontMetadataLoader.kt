package emoji

import android.content.Context
import android.net.Uri

import java.io.File

import shared.DataHolder

/** A font file's Uri and whether it was found (result code 0) or not. */
class FontInfo(val uri: Uri, val resultCode: Int)

/** Loads the emoji font at fontFile and its metadata, and tells callback the outcome. */
class FontMetadataLoader(val context: Context, private val fontFile: File) {
    abstract class Callback {
        /** The font and its metadata loaded. */
        abstract fun onLoaded(repo: DataHolder)

        /** Loading failed. */
        abstract fun onFailed(t: Throwable)
    }

    val lock = Any()
    var callback: Callback? = null

    fun fetchFonts(): FontInfo = FontInfo(Uri.fromFile(fontFile), if (fontFile.isFile) 0 else 1)

    /** Lets go of the callback. */
    fun cleanUp() {
        synchronized(lock) {
            callback = null
        }
    }
}
