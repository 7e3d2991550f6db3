/*
 * Espresso action that captures a displayed view and checks it against the stored reference image.
 * perform takes the bitmap through Screenshot.take and saves it locally. It then asks for the
 * remote image under the same reference. A found image is passed to saveRemote; otherwise the
 * local capture is uploaded and the action fails.
 */
package com.genexus.android.uitesting.visual

import android.view.View

import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers

import com.genexus.android.core.activities.ActivityHelper
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.Services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.hamcrest.Matcher

class TakeSnapshotAction(private val application: GenexusApplication, private val reference: String, private val clippingStyle: ScreenshotClippingStyle) : ViewAction {

    override fun getConstraints(): Matcher<View> {
        return ViewMatchers.isDisplayed()
    }

    override fun getDescription(): String {
        return "take snapshot"
    }

    override fun perform(uiController: UiController?, view: View?) {
        if (view == null) {
            throw IllegalArgumentException("No view found for TakeSnapshotAction")
        }

        val context = Services.Application.appContext
        val currentActivity = ActivityHelper.getCurrentActivity()

        // When there is no current activity, the window is null, so Screenshot.take draws the view
        // on a canvas instead.
        val localBitmap = Screenshot.take(view, currentActivity?.window, clippingStyle)

        // Blocks the calling thread until the file and network steps finish, so any exception
        // thrown below surfaces from perform.
        runBlocking(Dispatchers.IO) {
            val networkOperations = NetworkOperations(application, reference)
            val filesOperations = FilesOperations(reference)
            val localFile = filesOperations.saveLocal(context!!, localBitmap)

            val appContext = currentActivity ?: context
            val responseRemote = networkOperations.getResource(context = appContext!!)
            if (responseRemote != null) {
                return@runBlocking filesOperations.saveRemote(context!!, responseRemote)
            } else {
                // An upload failure is only logged, and ImageNotFoundException is thrown either
                // way, because no reference image existed to compare against.
                try {
                    networkOperations.setResource(localFile)
                } catch (e: VisualTestingServiceException) {
                    Services.Log.error("VisualTesting", "Exception uploading resource", e)
                }
                throw ImageNotFoundException(reference)
            }
        }
    }
}
