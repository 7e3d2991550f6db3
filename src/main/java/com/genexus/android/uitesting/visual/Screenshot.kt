package com.genexus.android.uitesting.visual

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.view.PixelCopy
import android.view.View
import android.view.Window

import androidx.annotation.RequiresApi
import androidx.core.graphics.createBitmap
import androidx.test.uiautomator.UiDevice

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.StorageHelper
import com.genexus.android.core.common.WindowApi35Helper
import com.genexus.android.core.utils.CoroutinesHelper
import com.genexus.android.core.utils.FileUtils2

import java.io.File
import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Utility class that allows to take screenshots of a specified view.
 */
object Screenshot {

    private const val SCREENSHOTS_DIRECTORY = "testExceptions"

    private const val EXTENSION_PNG = ".png"

    /**
     * Takes a screenshot of the given view and returns the Bitmap.
     */
    fun take(
        view: View,
        window: Window?,
        clippingStyle: ScreenshotClippingStyle = ScreenshotClippingStyle.NONE
    ): Bitmap {
        val bitmap: Bitmap
        // PixelCopy needs API 26 and a window. Without either, the view is drawn into a software
        // canvas instead.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (window != null)) {
            bitmap = getScreenshot(view, window, clippingStyle)
        } else {
            Services.Log.warning("Test Screenshot not taken through PixelCopy API")
            bitmap = getCanvasScreenshot(view)
        }
        return bitmap
    }

    /**
     * Takes a screenshot of the activity's content view and saves it to a file. Returns null if the file couldn't be saved.
     */
    fun takeAndSave(activity: Activity, name: String): File? {
        val view = activity.findViewById<View>(android.R.id.content)
        val bitmap = take(view, activity.window)
        // A null path from saving means no file was written, and the caller gets null.
        val path = FileUtils2.saveBitmapToFile(activity, bitmap, SCREENSHOTS_DIRECTORY, name, EXTENSION_PNG) ?: return null
        val screenshot = File(path)
        // The file is returned only if it is actually on disk.
        return if (screenshot.exists()) {
            screenshot
        } else null
    }

    @Throws(IOException::class)
    fun takeAndSave(device: UiDevice, activity: Activity?, name: String): File? {
        // If activity is null, use the app context.
        val context = activity ?: Services.Application.appContext
        // The file is created before capture. On failure it is deleted so no empty PNG stays
        // behind.
        val screenshot: File = StorageHelper.createNewFileInAppExtStorage(context, SCREENSHOTS_DIRECTORY, name, EXTENSION_PNG)
        // Scale 1.0 keeps full size and 100 is maximum quality.
        if (screenshot.exists() && device.takeScreenshot(screenshot, 1.0f, 100)) return screenshot
        Services.Log.warning("Test Screenshot couldn't be taken using UiDevice")
        screenshot.delete()
        // Without an activity there is no content view to capture, so nothing can be retried.
        return if (activity != null) {
            takeAndSave(activity, name)
        } else {
            null
        }
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private fun getScreenshot(view: View, window: Window, clippingStyle: ScreenshotClippingStyle): Bitmap {
        val bitmap: Bitmap
        var rect: Rect

        // SAFE_AREA clipping only applies on API 35 and above. Otherwise the view's own bounds are
        // captured.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) && (clippingStyle == ScreenshotClippingStyle.SAFE_AREA)) {
            // Leave the status and navigation bars out of the capture.
            val bars = WindowApi35Helper.getBarsHeight(window)
            val topBarHeight = bars[0]
            val bottomBarHeight = bars[1]

            // Example: a 1080x2400 view with bars of 100 and 150 gives rect (0, 100, 1080, 2250)
            // and a 1080x2150 bitmap. The bitmap height must match the rect height.
            rect = Rect(
                0,
                topBarHeight,
                view.width,
                view.height - bottomBarHeight
            )

            bitmap = createBitmap(
                view.width,
                view.height - bottomBarHeight - topBarHeight,
                Bitmap.Config.ARGB_8888
            )
        } else {
            // PixelCopy takes the rect in window coordinates, so the view's offset inside the
            // window is added.
            val location = IntArray(2)
            view.getLocationInWindow(location)
            rect = Rect(
                location[0],
                location[1],
                location[0] + view.width,
                location[1] + view.height
            )
            bitmap = createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        }


        // Copies the window region into the bitmap and waits for PixelCopy to finish. A failed
        // copy leaves the bitmap empty, so the view is then drawn into a canvas instead.
        return runBlocking(Dispatchers.Default) {
            // The callback is posted to CoroutinesHelper.handler, and it is what releases the
            // blocked caller.
            suspendCoroutine { cont ->
                PixelCopy.request(
                    window,
                    rect,
                    bitmap,
                    { result ->
                        cont.resume(bitmap.takeIf { result == PixelCopy.SUCCESS })
                    }, CoroutinesHelper.handler
                )
            }
        } ?: getCanvasScreenshot(view)
    }

    private fun getCanvasScreenshot(view: View): Bitmap {
        // Bitmap.createBitmap throws if the view has not been laid out and width or height is
        // zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }
}
