/*
 * Checks that Screenshot crops a view exactly, with or without its window, and saves the
 * activity's content view. It also checks that SAFE_AREA leaves out the system bars, which
 * Robolectric is told to show through reflection into its non-public SystemUi class.
 */
package com.genexus.android.uitesting.visual

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View

import com.genexus.android.uitesting.ActivityTest
import com.genexus.android.uitesting.TestActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ScreenshotTest : ActivityTest() {

    @Test
    fun takesTheViewWithOrWithoutItsWindowAndSavesIt() {
        val title = control("Title")
        // A solid color makes the corner pixel predictable.
        title.setBackgroundColor(Color.BLUE)
        for (window in listOf(activity.window, null)) {
            val bitmap = Screenshot.take(title, window)
            assertEquals(title.width, bitmap.width)
            assertEquals(title.height, bitmap.height)
            // A blue bottom-right pixel shows that the bitmap covers the view up to its far
            // corner.
            assertEquals(Color.BLUE, bitmap.getPixel(title.width - 1, title.height - 1))
        }

        val content = activity.findViewById<View>(android.R.id.content)
        // The saved file is expected to have the size of the content view.
        val saved = BitmapFactory.decodeFile(Screenshot.takeAndSave(activity, "Login.tap")!!.path)
        assertEquals(content.width, saved.width)
        assertEquals(content.height, saved.height)
    }

    @Test
    fun leavesTheSystemBarsOutOfTheSafeArea() {
        // The bars must be on before the activity is built, so that its window gets non-zero
        // insets.
        setSystemBars("STANDARD_STATUS_BAR", "THREE_BUTTON_NAVIGATION")
        try {
            val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
            val window = activity.window
            val insets = window.decorView.rootWindowInsets.systemWindowInsets
            val bitmap = Screenshot.take(window.decorView, window, ScreenshotClippingStyle.SAFE_AREA)

            assertTrue(insets.top > 0 && insets.bottom > 0)
            // For example, a 1000-pixel-high decor view with a 50-pixel status bar and a 100-pixel
            // navigation bar gives an 850-pixel image.
            assertEquals(window.decorView.height - insets.top - insets.bottom, bitmap.height)
            // Without a style, the whole decor height is kept.
            assertEquals(window.decorView.height, Screenshot.take(window.decorView, window).height)
        } finally {
            // Restored so that later tests run without bars.
            setSystemBars("NO_STATUS_BAR", "NO_NAVIGATION_BAR")
        }
    }

    /** Robolectric shows system bars only when its SystemUi, which is not public, is told to. */
    private fun setSystemBars(statusBar: String, navigationBar: String) {
        val systemUi = Class.forName("org.robolectric.shadows.SystemUi")
        // Methods are keyed by name, so overloads collapse into one entry, and each is made
        // accessible.
        val methods = systemUi.methods.associateBy { it.name }.onEach { it.value.isAccessible = true }
        // Reads a public static constant by name, such as STANDARD_STATUS_BAR.
        val behavior = { name: String -> systemUi.getField(name).apply { isAccessible = true }.get(null) }
        // setBehavior is called on the SystemUi of the default display.
        methods.getValue("setBehavior").invoke(methods.getValue("systemUiForDefaultDisplay").invoke(null),
            behavior(statusBar), behavior(navigationBar))
    }
}
