/*
 * Espresso assertion that compares the local and remote bitmaps stored under one reference. If the
 * remote image is missing, it fails with ImageNotFoundException. When the bitmaps differ beyond
 * the tolerances, the local file is uploaded and the returned difference id is recorded through
 * UITestingUtils. ScreenshotNotMatchingException then carries that id.
 */
package com.genexus.android.uitesting.visual

import android.view.View

import androidx.test.espresso.NoMatchingViewException
import androidx.test.espresso.ViewAssertion

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.utils.UITestingUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class VerifySnapshotAssertion(private val application: GenexusApplication, private val reference: String) : ViewAssertion {
    override fun check(view: View?, noViewFoundException: NoMatchingViewException?) {
        // A null view with no exception is let through, because the check reads the stored files
        // and never uses the view.
        if (view == null && noViewFoundException != null)
            throw noViewFoundException

        val filesOperations = FilesOperations(reference)
        val remoteBitmap = filesOperations.remote ?: throw ImageNotFoundException(reference)
        val localBitmap = filesOperations.local

        if (!remoteBitmap.similarTo(localBitmap, BITMAP_TOLERANCE_PERCENTAGE, PIXEL_TOLERANCE_PERCENTAGE)) {
            var resourceDifferenceId : String? = null

            val localBitmapFile = filesOperations.localFile

            // Without a local file nothing is uploaded, and the exception below is thrown with a
            // null id.
            if (localBitmapFile == null) {
                Services.Log.error("VisualTesting", "Local bitmap file is null in VerifySnapshotAssertion")
            } else {
                try {
                    val resourceDifferenceResponse = runBlocking(Dispatchers.IO) {
                        val networkOperations = NetworkOperations(application, reference)
                        return@runBlocking networkOperations.setResource(localBitmapFile)
                    }
                    resourceDifferenceId = resourceDifferenceResponse.resourceDifferenceId
                    persistLatestResourceDiffId(resourceDifferenceId)
                } catch (e: VisualTestingServiceException) {
                    Services.Log.error("VisualTesting", "Exception uploading resource", e)
                }
            }
            throw ScreenshotNotMatchingException(reference, resourceDifferenceId)
        }
    }

    /**
     * A null or empty id sets the stored latest id to null.
     */
    private fun persistLatestResourceDiffId(resourceDifferenceId: String?) {
        if (!resourceDifferenceId.isNullOrEmpty()) {
            UITestingUtils.setLatestResourceDiffId(resourceDifferenceId)
        } else {
            UITestingUtils.setLatestResourceDiffId(null)
        }
    }

    companion object {
        /**
         * These are passed to similarTo as its second and third arguments, in that order.
         */
        private const val BITMAP_TOLERANCE_PERCENTAGE = 4f
        private const val PIXEL_TOLERANCE_PERCENTAGE = .5f
    }
}
