/*
 * Each getter allocates a Ref holder and has Espresso perform a ViewAction that writes into it on
 * the main thread. It returns the holder's element once perform returns, so results come back
 * synchronously. Named controls are matched by tag through perform, while messages and the front
 * root use their own matchers.
 */
package com.genexus.android.uitesting.getters

import android.view.View

import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.PerformException
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers

import com.genexus.android.uitesting.matchers.Selectors
import com.genexus.android.uitesting.matchers.ViewMatchers.isRootNonMain

import java.util.concurrent.TimeoutException

import kotlin.jvm.internal.Ref

/**
 * Reads properties of the controls, found by name, in the window in front.
 */
class Root {
    fun getNonMainView(): View =
        Ref.ObjectRef<View>().also { onView(isRootNonMain()).perform(NonMainViewAction(it)) }.element

    fun getControlValue(name: String): String = Ref.ObjectRef<String>().also { perform(name, ValueAction(it)) }.element

    fun getCheckboxValue(name: String) = Ref.BooleanRef().also { perform(name, CheckboxValueAction(it)) }.element

    fun isControlEnabled(name: String) = Ref.BooleanRef().also { perform(name, EnabledAction(it)) }.element

    fun isControlVisible(name: String) = Ref.BooleanRef().also { perform(name, VisibleAction(it)) }.element

    fun getGridRowsCount(name: String) = Ref.IntRef().also { perform(name, RowsCountAction(it)) }.element

    /**
     * The on-screen coordinates of the control's center.
     */
    fun getControlPosition(name: String) = IntArray(2).also { perform(name, PositionAction(it)) }

    fun getMessageText(): String = Ref.ObjectRef<String>().also {
        // The id of the message text view inside an AlertDialog.
        onView(ViewMatchers.withId(android.R.id.message)).perform(MessageAction(it))
    }.element

    /**
     * Whether the message shows within the timeout.
     */
    fun isShowingMessage(message: String, timeoutMillis: Int): Boolean {
        // A timeout surfaces as a PerformException caused by TimeoutException and becomes false;
        // any other failure is rethrown.
        return try {
            onView(isRootNonMain()).perform(WaitForAction(timeoutMillis, ViewMatchers.withText(message)))
            true
        } catch (e: PerformException) {
            if (e.cause !is TimeoutException) throw e
            false
        }
    }

    /**
     * Espresso fails with NoMatchingViewException when no control has this tag, and with an
     * ambiguity error when several do.
     */
    private fun perform(name: String, action: ViewAction) {
        onView(Selectors.withControlName(name)).perform(action)
    }
}
