/*
 * Checks, on a real activity under Robolectric, what a command run by logAndRun is expected to do
 * around its action. It should log a start line and an end line, rethrow failures after taking a
 * screenshot, register idling resources that Espresso then waits on, and scroll the target into
 * view. Log lines are read back from Robolectric's captured log, and registered resources from
 * Espresso's IdlingRegistry. Tests that wait make the app change later from a background thread,
 * so only Espresso's wait lets their assertions pass.
 */
package com.genexus.android.uitesting

import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.action.ViewActions.click
import androidx.test.espresso.assertion.ViewAssertions.matches
import androidx.test.espresso.matcher.ViewMatchers.isDisplayed

import com.genexus.android.core.base.utils.ResultRunnable
import com.genexus.android.core.utils.UITestingUtils
import com.genexus.android.uitesting.matchers.Selectors.withControlName

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class TestCommandTest : ActivityTest() {

    @Test
    fun runsTheActionBetweenItsLogEntries() {
        // The map keeps its insertion order, which the exact start line below depends on.
        val result = TestCommand().withCommand(TestCommand.GET_CONTROL_VALUE)
            .withParameters(mapOf("target" to "Go", "context" to null))
            .logAndRun(ResultRunnable { 42 })

        assertEquals(42, result)
        val lines = logLines()
        assertEquals("Starting command 'getControlValue' with parameters {target=Go, context=null}", lines[0])
        // The duration varies, so only its digits are matched.
        assertTrue(lines[1], lines[1].matches(Regex("Ending command 'getControlValue': duration \\d+ ms, failed false, " +
                "screenshot null, resource difference id null")))
    }

    @Test
    fun aMissingCommandThrowsBeforeAnyLogEntry() {
        assertThrows(IllegalArgumentException::class.java) { TestCommand().logAndRun(Runnable {}) }
        // Nothing is logged before the missing command is rejected.
        assertEquals(listOf<String>(), logLines())
    }

    @Test
    fun aFailureIsRethrownAndLoggedWithAScreenshot() {
        // The current test name is expected as the screenshot's file prefix, as in
        // Login.<command>. under testExceptions.
        UITestingUtils.setCurrentTest("Login")
        // A plain command and the screenshot check must both take the same failure path.
        for (command in listOf(TestCommand.TAP, TestCommand.VERIFY_SCREENSHOT)) {
            val failure = IllegalStateException("no such control")
            val thrown = assertThrows(IllegalStateException::class.java) {
                TestCommand().withCommand(command).logAndRun(Runnable { throw failure })
            }

            // The very same exception object comes back, not a wrapper.
            assertSame(failure, thrown)
            // The path runs from after "screenshot " up to the next comma in the last log line.
            val path = Regex("failed true, screenshot (\\S+),").find(logLines().last())!!.groupValues[1]
            assertTrue(path, path.contains("/testExceptions/Login.$command.") && path.endsWith(".png"))
            // A non-empty file shows that the image was written.
            assertTrue(File(path).length() > 0)
        }
    }

    @Test
    fun waitsForTheLoadingIndicatorToHide() {
        activity.progress.visibility = View.VISIBLE
        // The indicator is hidden again after a second, on the main thread. The perform below only
        // runs once the loading-indicator resource has turned idle.
        later { activity.progress.visibility = View.GONE }

        TestCommand().withCommand(TestCommand.TAP).withParameter("target", "Go").logAndRun(Runnable {
            onView(withControlName("Go")).perform(click())
            assertEquals(View.GONE, activity.progress.visibility)
        })
    }

    @Test
    fun waitsForATargetToShow() {
        // verifyControlValue compares the names without their whitespaces.
        for ((command, target) in listOf(TestCommand.TAP to "Late Control", TestCommand.VERIFY_CONTROL_VALUE to "LateControl")) {
            activity.late.visibility = View.GONE
            // The control is shown only after a second, so the check passes only if Espresso
            // waited for the view resource.
            later { activity.late.visibility = View.VISIBLE }

            TestCommand().withCommand(command).withParameter("target", target).logAndRun(Runnable {
                onView(withControlName("Late Control")).check(matches(isDisplayed()))
            })
        }
    }

    @Test
    fun waitsAFixedTimeForAnExpectedHiddenControl() {
        val start = System.currentTimeMillis()
        TestCommand().withCommand(TestCommand.VERIFY_CONTROL_VISIBLE).withParameter("target", "Title")
            .withParameter("expected", false).logAndRun(Runnable {
                onView(withControlName("Title")).check(matches(isDisplayed()))
            })
        // The check ran after at least 2500 ms, so a fixed wait was registered even though Title
        // is already shown.
        assertTrue(System.currentTimeMillis() - start >= 2500)
    }

    @Test
    fun choosesTheWaitFromTheCommandAndContext() {
        // Each expected list holds only the current command's resources.
        assertEquals(listOf("waiting"), registeredFor(TestCommand.IS_CONTROL_VISIBLE, "Go", "expected" to true))
        assertEquals(listOf("waiting"), registeredFor(TestCommand.VERIFY_TEXT, "Go", "expected" to false))
        // A control that is expected visible and already shown needs no wait, while a hidden one
        // gets a view resource named after the target.
        assertEquals(listOf<String>(), registeredFor(TestCommand.VERIFY_TEXT, "Go", "expected" to true))
        assertEquals(listOf("view Late Control"), registeredFor(TestCommand.VERIFY_TEXT, "Late Control", "expected" to true))
        // A non-empty expected value registers a fixed wait, while an empty one registers nothing.
        assertEquals(listOf("waiting"), registeredFor(TestCommand.VERIFY_CONTROL_VALUE, "Go", "value" to "Go"))
        assertEquals(listOf<String>(), registeredFor(TestCommand.VERIFY_CONTROL_VALUE, "Go", "value" to ""))
        // Lowercase applicationBar is also expected to count as the application bar context, which
        // skips waiting.
        assertEquals(listOf<String>(), registeredFor(TestCommand.TAP, "Late Control", "context" to "applicationBar"))
    }

    @Test
    fun scrollsTheTargetIntoView() {
        // A message check and an application bar context must not scroll, so scrollY stays 0.
        TestCommand().withCommand(TestCommand.VERIFY_MSG).withParameter("target", "Bottom").logAndRun(Runnable {})
        TestCommand().withCommand(TestCommand.TAP).withParameters(mapOf("target" to "Bottom", "context" to "ApplicationBar"))
            .logAndRun(Runnable {})
        assertEquals(0, activity.scroll.scrollY)

        // A plain tap is expected to scroll the ScrollView down to Bottom.
        TestCommand().withCommand(TestCommand.TAP).withParameter("target", "Bottom").logAndRun(Runnable {})
        assertTrue(activity.scroll.scrollY > 0)
    }

    /**
     * The tag under which the log service's lines appear in Robolectric's log.
     */
    private fun logLines() = ShadowLog.getLogsForTag("Services").map { it.msg }

    private fun registeredFor(command: String, target: String, parameter: Pair<String, Any?>): List<String> {
        TestCommand().withCommand(command).withParameters(mapOf("target" to target, parameter)).logAndRun(Runnable {})
        // The #n suffix differs per registration, so it is cut off before comparing.
        return IdlingRegistry.getInstance().resources.map { it.name.substringBefore(" #") }
    }

    /** Runs the change on the main thread after a while, as the app would. */
    private fun later(change: () -> Unit) {
        // A separate thread keeps the main looper free while Espresso waits. The change is posted
        // back because views must be changed on the main thread.
        Thread {
            Thread.sleep(1000)
            Handler(Looper.getMainLooper()).post(change)
        }.start()
    }
}
