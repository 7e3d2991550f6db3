/*
 * Espresso action that records in a BooleanRef whether a view's own visibility is VISIBLE.
 */
package com.genexus.android.uitesting.getters

import android.view.View
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers
import com.genexus.android.core.controls.DataBoundControl
import kotlin.jvm.internal.Ref
import org.hamcrest.Matcher
import org.hamcrest.Matchers

internal class VisibleAction(private val visible: Ref.BooleanRef) : ViewAction {
	override fun getConstraints(): Matcher<View> {
		return Matchers.anyOf(ViewMatchers.isAssignableFrom(DataBoundControl::class.java),
			ViewMatchers.isAssignableFrom(View::class.java))
	}

	override fun getDescription(): String {
		return "get control visible"
	}

	override fun perform(uiController: UiController?, view: View) = with(view) {
		// INVISIBLE and GONE both give false, and a hidden ancestor does not change the result.
		visible.element = visibility == View.VISIBLE
	}
}
