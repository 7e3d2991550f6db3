/*
 * Espresso assertion that passes when no view matched or when the view is not effectively visible
 * or has no visible area on screen, and fails only when both visibility checks hold.
 */
package com.genexus.android.uitesting.assertions

import android.graphics.Rect
import android.view.View
import androidx.test.espresso.NoMatchingViewException
import androidx.test.espresso.ViewAssertion
import androidx.test.espresso.matcher.ViewMatchers
import androidx.test.espresso.util.HumanReadables
import org.hamcrest.CoreMatchers

internal class NotDisplayedAssertion : ViewAssertion {
	override fun check(view: View?, noViewFoundException: NoMatchingViewException?) {
		val nonNullView = view ?: return
		val viewIsDisplayed = ViewMatchers.withEffectiveVisibility(ViewMatchers.Visibility.VISIBLE).matches(nonNullView)
		// getGlobalVisibleRect returns false when the view is entirely clipped, so a VISIBLE view
		// pushed fully off screen still passes.
		if (viewIsDisplayed && nonNullView.getGlobalVisibleRect(Rect())) {
			ViewMatchers.assertThat("View is not effectively displayed: ${HumanReadables.describe(nonNullView)}", false, CoreMatchers.`is`(true))
		}
	}
}
