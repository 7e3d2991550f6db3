/*
 * Robolectric tests for screenshot verification against a local VisualTestingService. Each test
 * snapshots the Title control and checks it with VerifySnapshotAssertion under a
 * GenexusApplication whose server is the service's URL. The outcome is read from the thrown
 * exception, from the last log line under the tag Services and from the latest resource difference
 * id in UITestingUtils. The service starts each test with no references, so a test's first
 * verification fails and its later ones compare against the image that run stored.
 * Bitmap.similarTo is tested separately on hand-made bitmaps.
 */
package com.genexus.android.uitesting.visual

import android.graphics.Bitmap
import android.graphics.Color

import androidx.test.espresso.Espresso.onView

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.utils.UITestingUtils
import com.genexus.android.uitesting.ActivityTest
import com.genexus.android.uitesting.TestCommand
import com.genexus.android.uitesting.matchers.Selectors.withControlName
import com.genexus.visualtesting.VisualTestingService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class VisualTestingTest : ActivityTest() {
    private val service = VisualTestingService()
    private val application = GenexusApplication("Shop", service.url)
    private val title = control("Title")

    /**
     * JUnit builds a new instance per test, so each test gets its own service on its own port;
     * closing it here frees that server.
     */
    @After
    fun stopService() = service.close()

    /** Verifies the title against its reference as a generated test does. */
    private fun verifyScreenshot(reference: String, verifyWith: GenexusApplication = application) {
        // The snapshot is always taken under application, while verifyWith only changes which app
        // name and server the check uses.
        TestCommand().withCommand(TestCommand.VERIFY_SCREENSHOT).withParameter("reference", reference).logAndRun(Runnable {
            onView(withControlName("Title"))
                .perform(TakeSnapshotAction(application, reference, ScreenshotClippingStyle.NONE))
                .check(VerifySnapshotAssertion(verifyWith, reference))
        })
    }

    private fun failureOf(reference: String, verifyWith: GenexusApplication = application): Throwable {
        val failure = assertThrows(Throwable::class.java) { verifyScreenshot(reference, verifyWith) }
        assertTrue(isVisualTestingException(failure))
        // Follows the cause chain to its end, so callers test the innermost exception whatever
        // wraps it.
        return generateSequence(failure) { it.cause }.last()
    }

    /**
     * Services.Log writes its one-argument messages under this tag, and ShadowLog keeps them for
     * reading back.
     */
    private fun lastLogLine() = ShadowLog.getLogsForTag("Services").last().msg

    @Test
    fun comparesTheScreenWithItsReference() {
        title.setBackgroundColor(Color.WHITE)
        // No reference exists yet for Home, so the first check fails without a difference id.
        assertTrue(failureOf("Home") is ImageNotFoundException)
        assertTrue(lastLogLine().endsWith("failed true, screenshot null, resource difference id null"))

        // Passes only because the failed run above stored the white title as the reference.
        verifyScreenshot("Home")

        title.setBackgroundColor(Color.RED)
        val mismatch = failureOf("Home")
        // The mismatch set this id, and the message and log line must both carry the same one.
        val id = UITestingUtils.getLatestResourceDiffId()!!
        assertTrue(mismatch.message!!.endsWith("The resource difference Id generated for this screenshot is '$id'."))
        assertTrue(lastLogLine().endsWith("failed true, screenshot null, resource difference id $id"))
    }

    @Test
    fun aMismatchWithoutDifferenceIdNamesNone() {
        title.setBackgroundColor(Color.WHITE)
        // Stores the white screen as Cart's reference, so the next line passes and the red title
        // then mismatches.
        failureOf("Cart")
        verifyScreenshot("Cart")
        title.setBackgroundColor(Color.RED)

        val message = "'Cart' doesn't match with previous screenshot."
        // The other app has no reference yet: the upload becomes its reference and gets no id.
        UITestingUtils.setLatestResourceDiffId("earlier")
        assertEquals(message, failureOf("Cart", GenexusApplication("Other", service.url)).message)
        assertNull(UITestingUtils.getLatestResourceDiffId())

        // A failed upload leaves the latest id as it was.
        UITestingUtils.setLatestResourceDiffId("earlier")
        // The extra segment puts every request outside the service's /apps/ context, which the
        // HTTP server answers with 404.
        assertEquals(message, failureOf("Cart", GenexusApplication("Shop", service.url + "/unknown")).message)
        assertEquals("earlier", UITestingUtils.getLatestResourceDiffId())
    }

    @Test
    fun similarToKeepsWithinBothTolerances() {
        fun bitmap(width: Int = 10, changedPixels: Int = 0, channelChange: Int = 0): Bitmap {
            // Every bitmap holds the same 100 gray pixels; only the first changedPixels get their
            // red channel raised.
            val pixels = IntArray(100) { Color.rgb(100, 100, 100) }
            for (i in 0 until changedPixels) pixels[i] = Color.rgb(100 + channelChange, 100, 100)
            // The height is 100 / width, so width 20 gives 20×5 from the same pixels.
            return Bitmap.createBitmap(pixels, width, 100 / width, Bitmap.Config.ARGB_8888)
        }
        val base = bitmap()

        assertTrue(base.similarTo(bitmap(), 4f, .5f))
        // Against 100 pixels with tolerances 4f and .5f, 4 pixels off by 50 pass but 5 fail, all
        // 100 off by 1 pass but off by 2 fail, and other dimensions or null fail.
        assertTrue(base.similarTo(bitmap(changedPixels = 4, channelChange = 50), 4f, .5f))
        assertFalse(base.similarTo(bitmap(changedPixels = 5, channelChange = 50), 4f, .5f))
        assertTrue(base.similarTo(bitmap(changedPixels = 100, channelChange = 1), 4f, .5f))
        assertFalse(base.similarTo(bitmap(changedPixels = 100, channelChange = 2), 4f, .5f))
        assertFalse(base.similarTo(bitmap(width = 20), 4f, .5f))
        assertFalse(base.similarTo(null, 4f, .5f))
    }
}
