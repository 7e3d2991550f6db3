/*
 * Espresso action that writes a view's center point in screen coordinates into a caller-supplied
 * array, which getLocationOnScreen needs to hold at least two elements.
 */
package com.genexus.android.uitesting.getters

import android.view.View
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers
import org.hamcrest.Matcher

internal class PositionAction(private val position: IntArray) : ViewAction {
	override fun getConstraints(): Matcher<View> = ViewMatchers.isAssignableFrom(View::class.java)

	override fun getDescription(): String {
		return "get control position"
	}

	// Stores the on-screen coordinates of the view's center
	override fun perform(uiController: UiController?, view: View) = with(view) {
		view.getLocationOnScreen(position)
		// Using (size - 1) / 2 keeps the point on a real pixel: a 100-pixel-wide view at x 40
		// gives 40 + 49 = 89.
		position[0] += (width - 1) / 2
		position[1] += (height - 1) / 2
	}
}
