/*
 * Derives two file paths per reference under the app's external files directory, one for the local
 * capture and one for the remote image. The bitmaps are read back from those files on each
 * property access.
 */
package com.genexus.android.uitesting.visual

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.genexus.android.core.base.services.Services

import java.io.File

/**
 * Keeps the local capture and the remote reference image of a reference as PNG files in the app's
 * storage.
 */
class FilesOperations(private val reference: String) {

    /**
     * Null when no local capture has been saved.
     */
    val localFile: File?
        get() = file(Services.Application.appContext, LOCAL).takeIf { it.exists() }

    val local: Bitmap?
        get() = read(LOCAL)

    val remote: Bitmap?
        get() = read(REMOTE)

    fun saveLocal(context: Context, bitmap: Bitmap) = save(context, bitmap, LOCAL)

    fun saveRemote(context: Context, bitmap: Bitmap) = save(context, bitmap, REMOTE)

    /**
     * For example, the reference "Login" with the local kind gives visualTesting/Login.local.png.
     */
    private fun file(context: Context, kind: String) =
        File(context.getExternalFilesDir(DIRECTORY), "$reference.$kind.png")

    /**
     * BitmapFactory returns null when the file is missing or is not a decodable image.
     */
    private fun read(kind: String): Bitmap? =
        BitmapFactory.decodeFile(file(Services.Application.appContext, kind).path)

    private fun save(context: Context, bitmap: Bitmap, kind: String): File {
        val file = file(context, kind)
        // PNG is lossless, so the quality argument has no effect; an existing file is overwritten.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        private const val DIRECTORY = "visualTesting"
        private const val LOCAL = "local"
        private const val REMOTE = "remote"
    }
}
