/*
 * Espresso action that reads a checkbox control's checked state into a caller-supplied BooleanRef,
 * which the test reads after perform runs.
 */
package com.genexus.android.uitesting.getters

import android.view.View
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers
import com.genexus.android.core.controls.DataBoundControl
import com.genexus.android.core.controls.GxCheckBox
import kotlin.jvm.internal.Ref
import org.hamcrest.Matcher
import org.hamcrest.Matchers

internal class CheckboxValueAction(private val checked: Ref.BooleanRef) : ViewAction {
	override fun getConstraints(): Matcher<View> {
		// Only a DataBoundControl with a direct GxCheckBox child qualifies, yet perform casts its
		// attribute to GxCheckBox, which throws ClassCastException if the attribute is some other
		// control.
		return Matchers.allOf(ViewMatchers.isAssignableFrom(DataBoundControl::class.java),
			ViewMatchers.withChild(ViewMatchers.isAssignableFrom(GxCheckBox::class.java)))
	}

	override fun getDescription(): String {
		return "get checkbox control value"
	}

	override fun perform(uiController: UiController?, view: View) = with(view as DataBoundControl) {
		checked.element = (this.attribute as GxCheckBox).isChecked
	}
}
