/*
 * Espresso action that polls the non-main root's hierarchy until some view matches the given
 * matcher or the time runs out, then throws a PerformException caused by a TimeoutException.
 */
package com.genexus.android.uitesting.getters

import android.view.View
import androidx.test.espresso.PerformException
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.util.HumanReadables
import androidx.test.espresso.util.TreeIterables
import com.genexus.android.uitesting.matchers.ViewMatchers
import java.util.concurrent.TimeoutException
import org.hamcrest.Matcher

internal class WaitForAction(private val millis: Int, private val messageMatcher: Matcher<View>?) : ViewAction {
	override fun getConstraints() = ViewMatchers.isRootNonMain()

	override fun getDescription() = "wait for $millis milliseconds"

	override fun perform(uiController: UiController, view: View) {
		// Drains pending main-thread work first, so the hierarchy is settled before the clock
		// starts.
		uiController.loopMainThreadUntilIdle()
		val startTime = System.currentTimeMillis()
		val endTime = startTime + millis
		do {
			// Done as soon as any view in the hierarchy matches, or right away without a matcher
			for (child in TreeIterables.breadthFirstViewTraversal(view)) {
				// With no matcher the safe call yields null, and null != false holds, so the first
				// view traversed ends the wait.
				if (messageMatcher?.matches(child) != false) {
					return
				}
			}
			// Lets the main thread run for at least 50 ms between scans; because the deadline
			// check sits at the loop's end, millis of zero still gives one scan.
			uiController.loopMainThreadForAtLeast(50)
		} while (System.currentTimeMillis() < endTime)

		throw PerformException.Builder()
			.withActionDescription(description)
			.withViewDescription(HumanReadables.describe(view))
			.withCause(TimeoutException()).build()
	}
}
