// Stand-in for the app framework's core class of the same name, which no registry serves.
package com.genexus.android.core.common

import android.content.Context
import java.io.File
import java.io.IOException

object StorageHelper {
    /** A new, empty file in the directory of the app's external files dir. */
    @Throws(IOException::class)
    fun createNewFileInAppExtStorage(context: Context, directory: String, name: String, extension: String): File {
        val file = File(context.getExternalFilesDir(directory), name + extension)
        file.delete()
        file.createNewFile()
        return file
    }
}
