/*
 * Espresso action that hands the matched root view back to the test through an ObjectRef,
 * constrained by isRootNonMain.
 */
package com.genexus.android.uitesting.getters

import android.view.View
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import com.genexus.android.uitesting.matchers.ViewMatchers
import kotlin.jvm.internal.Ref

internal class NonMainViewAction(private val rootView: Ref.ObjectRef<View>) : ViewAction {
	override fun getConstraints() = ViewMatchers.isRootNonMain()

	override fun getDescription() = "get non-main root view"

	override fun perform(uiController: UiController?, view: View) {
		// The view reference itself is stored, so later reads see its current state.
		rootView.element = view
	}
}
