/*
 * Finds controls by their string tag and, on a best-effort basis, scrolls a named control into
 * view before a command acts on it.
 */
package com.genexus.android.uitesting.matchers

import android.view.View

import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions
import androidx.test.espresso.matcher.ViewMatchers

import com.genexus.android.core.base.services.Services

import org.hamcrest.Matcher
import org.hamcrest.Matchers

object Selectors {
    /**
     * Matches the control with the given name, which is its view tag.
     */
    fun withControlName(name: String): Matcher<View> = ViewMatchers.withTagValue(Matchers.`is`(name))

    /**
     * Scrolls the named control into view. A control that is not found, or not inside a scrolling
     * container, is left as it is.
     */
    fun tryFindingInHierarchyAndScroll(target: String) {
        try {
            // scrollTo needs the control inside a scrolling container such as a ScrollView.
            // Otherwise, or when no control or several controls match, Espresso throws and the
            // catch below turns that into a log line.
            onView(withControlName(target)).perform(ViewActions.scrollTo())
        } catch (e: RuntimeException) {
            Services.Log.info("Control '$target' not scrolled to: ${e.javaClass.simpleName}")
        }
    }
}
