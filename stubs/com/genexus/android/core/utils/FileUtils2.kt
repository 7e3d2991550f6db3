// Stand-in for the app framework's core class of the same name, which no registry serves.
package com.genexus.android.core.utils

import android.content.Context
import android.graphics.Bitmap
import com.genexus.android.core.common.StorageHelper
import java.io.IOException

object FileUtils2 {
    /** Saves the bitmap as a PNG file and returns its path, or null when it can't be saved. */
    fun saveBitmapToFile(context: Context, bitmap: Bitmap, directory: String, name: String, extension: String): String? {
        return try {
            val file = StorageHelper.createNewFileInAppExtStorage(context, directory, name, extension)
            val saved = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (saved) file.path else null
        } catch (e: IOException) {
            null
        }
    }
}
