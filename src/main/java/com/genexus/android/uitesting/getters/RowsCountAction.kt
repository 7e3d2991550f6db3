/*
 * Espresso action that stores the size of a GridContainer's data into a caller-supplied IntRef.
 */
package com.genexus.android.uitesting.getters

import android.view.View
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers
import com.genexus.android.core.fragments.GridContainer
import kotlin.jvm.internal.Ref

internal class RowsCountAction(private val count: Ref.IntRef) : ViewAction {
	override fun getConstraints() = ViewMatchers.isAssignableFrom(GridContainer::class.java)

	override fun getDescription() = "get grid rows count"

	override fun perform(uiController: UiController?, view: View) = with(view as GridContainer) {
		// The count comes from the container's data collection, not from its child views.
		count.element = data.size
	}
}
