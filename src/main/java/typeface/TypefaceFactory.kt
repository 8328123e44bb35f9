package typeface

import android.content.Context
import android.graphics.Typeface

import emoji.FontInfo

object TypefaceFactory {
    @JvmField
    val impl = Impl()

    class Impl {
        /** The typeface of the first font that was found, in style; null when none was. */
        fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? {
            val font = fonts.firstOrNull { it.resultCode == 0 } ?: return null
            return context.contentResolver.openFileDescriptor(font.uri, "r")?.use {
                Typeface.create(Typeface.Builder(it.fileDescriptor).build(), style)
            }
        }
    }
}
