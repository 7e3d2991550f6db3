/*
 * Collects visibility checks: a plain flag test and factories for two assertion classes.
 */
package com.genexus.android.uitesting.assertions

import android.view.View

import androidx.test.espresso.ViewAssertion

object ViewAssertions {
    /**
     * Reads only this view's own flag, so INVISIBLE and GONE both count, and ancestors are not
     * looked at.
     */
    fun isNotVisible(view: View) = view.visibility != View.VISIBLE

    fun isNotDisplayed(): ViewAssertion = NotDisplayedAssertion()

    fun isNotPresent(): ViewAssertion = NotPresentAssertion()
}
