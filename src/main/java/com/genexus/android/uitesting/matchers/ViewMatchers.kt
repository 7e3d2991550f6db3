/*
 * Wraps Espresso's root matcher under its own name, for use with onView when reading the root of
 * the window in front.
 */
package com.genexus.android.uitesting.matchers

import android.view.View

import org.hamcrest.Matcher

object ViewMatchers {
    /**
     * Matches the root view of whichever window is in front, the one Espresso looks in: a
     * dialog's over the activity's.
     */
    fun isRootNonMain(): Matcher<View> = androidx.test.espresso.matcher.ViewMatchers.isRoot()
}
