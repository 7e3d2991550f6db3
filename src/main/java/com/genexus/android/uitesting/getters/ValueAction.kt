/*
 * Espresso action that reads a control's value as a String into a caller-supplied ObjectRef,
 * choosing the source by the view's runtime type.
 */
package com.genexus.android.uitesting.getters

import android.view.View
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers
import com.genexus.android.core.controls.DataBoundControl
import com.genexus.android.core.controls.GxButton
import com.genexus.android.core.controls.GxTextBlockTextView
import com.genexus.android.core.controls.IGxTextView
import kotlin.jvm.internal.Ref
import org.hamcrest.Matcher
import org.hamcrest.Matchers

internal class ValueAction(private val value: Ref.ObjectRef<String>) : ViewAction {
	override fun getConstraints(): Matcher<View> {
		// Any view passing these matchers reaches perform, which must then find a value source for
		// it.
		return Matchers.anyOf(ViewMatchers.isAssignableFrom(DataBoundControl::class.java),
			ViewMatchers.isAssignableFrom(GxTextBlockTextView::class.java),
			ViewMatchers.isAssignableFrom(GxButton::class.java))
	}

	override fun getDescription(): String {
		return "get control value"
	}

	override fun perform(uiController: UiController?, view: View) {
		// DataBoundControl is checked first, so a view that is both uses gxValue; other views give
		// their caption only if they implement IGxTextView, and any view implementing neither
		// throws RuntimeException.
		value.element  = when (view) {
			is DataBoundControl -> view.gxValue
			is IGxTextView -> view.caption
			else -> throw RuntimeException("Unknown value for view type: "+ view.javaClass)
		}
	}
}
