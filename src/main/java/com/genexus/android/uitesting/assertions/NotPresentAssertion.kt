/*
 * Espresso assertion that passes when no view matched, or when the view or any View ancestor is
 * judged not visible by ViewAssertions.isNotVisible, and fails otherwise.
 */
package com.genexus.android.uitesting.assertions

import android.view.View
import androidx.test.espresso.NoMatchingViewException
import androidx.test.espresso.ViewAssertion
import androidx.test.espresso.matcher.ViewMatchers
import androidx.test.espresso.util.HumanReadables
import org.hamcrest.CoreMatchers

internal class NotPresentAssertion : ViewAssertion {
	override fun check(view: View?, noViewFoundException: NoMatchingViewException?) {
		if (view == null || ViewAssertions.isNotVisible(view)) return

		// The view counts as not present if any of its ancestors is not visible
		var searchView: View = view
		// The walk stops at the first parent that is not a View, such as the window's ViewParent,
		// so every View ancestor up to the top is checked.
		while (searchView.parent != null && searchView.parent is View) {
			val parent = searchView.parent as View
			searchView = parent
			if (ViewAssertions.isNotVisible(parent)) return
		}
		ViewMatchers.assertThat("View is present in the hierarchy and visible" + HumanReadables.describe(view), true, CoreMatchers.`is`(false))
	}
}
