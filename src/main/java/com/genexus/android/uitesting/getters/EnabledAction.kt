/*
 * Espresso action that copies a view's enabled flag into a caller-supplied BooleanRef.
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

internal class EnabledAction(private val enabled: Ref.BooleanRef) : ViewAction {
	override fun getConstraints(): Matcher<View> {
		// Since any View satisfies the second matcher, every view type passes this constraint.
		return Matchers.anyOf(ViewMatchers.isAssignableFrom(DataBoundControl::class.java),
			ViewMatchers.isAssignableFrom(View::class.java))
	}

	override fun getDescription(): String {
		return "get control enabled"
	}

	override fun perform(uiController: UiController?, view: View) = with(view) {
		// Reads only this view's own flag, so a disabled parent does not make the result false.
		enabled.element = isEnabled
	}
}
