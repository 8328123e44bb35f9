package emoji

import android.content.Context
import android.net.Uri
import android.provider.FontsContract.Columns.RESULT_CODE_FONT_NOT_FOUND
import android.provider.FontsContract.Columns.RESULT_CODE_OK

import java.io.File

import shared.DataHolder

/** A font file's Uri and whether it was found (RESULT_CODE_OK) or not. */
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

    fun fetchFonts(): FontInfo = FontInfo(Uri.fromFile(fontFile), if (fontFile.isFile) RESULT_CODE_OK else RESULT_CODE_FONT_NOT_FOUND)

    /** Lets go of the callback. */
    fun cleanUp() {
        synchronized(lock) {
            callback = null
        }
    }
}
