/*
 * Checks Root's getters, and the not-displayed and not-present assertions, against the tagged test
 * screen and against an AlertDialog brought in front. The getters are expected to read values
 * through the controls' own types, report enabled and visible state, count grid rows and give a
 * control's center. The message readers and getNonMainView are expected to follow whichever window
 * has focus.
 */
package com.genexus.android.uitesting.getters

import android.app.AlertDialog
import android.view.View

import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.PerformException
import androidx.test.espresso.action.ViewActions.click

import com.genexus.android.core.base.utils.ResultRunnable
import com.genexus.android.uitesting.ActivityTest
import com.genexus.android.uitesting.TestCommand
import com.genexus.android.uitesting.assertions.ViewAssertions
import com.genexus.android.uitesting.matchers.Selectors

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl

class RootTest : ActivityTest() {

    @Test
    fun readmeExample() {
        TestCommand().withCommand(TestCommand.TAP).withParameter("target", "Go").logAndRun(Runnable {
            onView(Selectors.withControlName("Go")).perform(click())
        })
        // A value read inside logAndRun is returned through ResultRunnable.
        val userName = TestCommand().withCommand(TestCommand.GET_CONTROL_VALUE).withParameter("target", "UserName")
            .logAndRun(ResultRunnable { Root().getControlValue("UserName") })
        assertEquals("John", userName)

        TestCommand().withCommand(TestCommand.VERIFY_CONTROL_VISIBLE).withParameter("target", "Late Control")
            .withParameter("expected", false).logAndRun(Runnable {
                // Late Control is GONE, which isNotDisplayed accepts.
                onView(Selectors.withControlName("Late Control")).check(ViewAssertions.isNotDisplayed())
            })
    }

    @Test
    fun readsTheControlsProperties() {
        // Disabling Go lets the enabled check show both answers.
        control("Go").isEnabled = false
        val root = Root()

        assertEquals("John", root.getControlValue("UserName"))
        assertEquals("Welcome", root.getControlValue("Title"))
        assertEquals("Go", root.getControlValue("Go"))
        // A grid has no single value, so reading one is expected to fail inside perform.
        assertThrows(PerformException::class.java) { root.getControlValue("Grid") }
        assertTrue(root.getCheckboxValue("Accept"))
        assertFalse(root.isControlEnabled("Go"))
        assertTrue(root.isControlEnabled("Title"))
        assertFalse(root.isControlVisible("Late Control"))
        assertTrue(root.isControlVisible("Title"))
        // Three rows, as the activity sets them.
        assertEquals(3, root.getGridRowsCount("Grid"))
        val location = IntArray(2).also { control("Go").getLocationOnScreen(it) }
        // For the 200 by 40 Go control, the center is expected 99 and 19 pixels from its on-screen
        // top-left corner.
        assertArrayEquals(intArrayOf(location[0] + 99, location[1] + 19), root.getControlPosition("Go"))
        // With no dialog open, the front root is the activity's own decor view.
        assertSame(activity.window.decorView, root.getNonMainView())
    }

    @Test
    fun readsTheMessageInFront() {
        val dialog = AlertDialog.Builder(activity).setMessage("Saved").show()
        // A device gives the dialog's window the focus; under Robolectric the test does.
        Shadow.extract<ShadowViewRootImpl>(dialog.window!!.decorView.parent).callWindowFocusChanged(true)
        val root = Root()

        // setMessage puts the text in the dialog's android.R.id.message view, which getMessageText
        // reads.
        assertEquals("Saved", root.getMessageText())
        assertTrue(root.isShowingMessage("Saved", 1000))
        // An absent message gives false once the 200 ms timeout ends, instead of an exception.
        assertFalse(root.isShowingMessage("Deleted", 200))
        // The focused dialog's decor view is now the front root.
        assertSame(dialog.window!!.decorView, root.getNonMainView())
    }

    @Test
    fun checksThatAControlIsNotDisplayedOrNotPresent() {
        // Both assertions accept a GONE control and a missing one, and both reject a shown one.
        for (assertion in listOf(ViewAssertions.isNotDisplayed(), ViewAssertions.isNotPresent())) {
            onView(Selectors.withControlName("Late Control")).check(assertion)
            onView(Selectors.withControlName("Missing")).check(assertion)
            assertThrows(AssertionError::class.java) { onView(Selectors.withControlName("Go")).check(assertion) }
        }
        // Off screen, below the scroll view's end, yet present.
        onView(Selectors.withControlName("Bottom")).check(ViewAssertions.isNotDisplayed())
        // isNotPresent fails here because Bottom is laid out and visible, only scrolled out of
        // view.
        assertThrows(AssertionError::class.java) { onView(Selectors.withControlName("Bottom")).check(ViewAssertions.isNotPresent()) }

        // Hiding the parent makes Bottom count as not present, so isNotPresent also takes the
        // ancestors' visibility into account.
        control("Scroll").visibility = View.INVISIBLE
        onView(Selectors.withControlName("Bottom")).check(ViewAssertions.isNotPresent())
    }
}
