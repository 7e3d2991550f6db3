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
    fun getNonMainView(): View {
        val rootView = Ref.ObjectRef<View>()
        onView(isRootNonMain()).perform(NonMainViewAction(rootView))
        return rootView.element
    }

    fun getControlValue(name: String): String {
        val value = Ref.ObjectRef<String>()
        perform(name, ValueAction(value))
        return value.element
    }

    fun getCheckboxValue(name: String): Boolean {
        val checked = Ref.BooleanRef()
        perform(name, CheckboxValueAction(checked))
        return checked.element
    }

    fun isControlEnabled(name: String): Boolean {
        val enabled = Ref.BooleanRef()
        perform(name, EnabledAction(enabled))
        return enabled.element
    }

    fun isControlVisible(name: String): Boolean {
        val visible = Ref.BooleanRef()
        perform(name, VisibleAction(visible))
        return visible.element
    }

    fun getGridRowsCount(name: String): Int {
        val count = Ref.IntRef()
        perform(name, RowsCountAction(count))
        return count.element
    }

    /**
     * The on-screen coordinates of the control's center.
     */
    fun getControlPosition(name: String): IntArray {
        val position = IntArray(2)
        perform(name, PositionAction(position))
        return position
    }

    fun getMessageText(): String {
        val message = Ref.ObjectRef<String>()
        onView(ViewMatchers.withId(android.R.id.message)).perform(MessageAction(message))
        return message.element
    }

    /**
     * Whether the message shows within the timeout.
     */
    fun isShowingMessage(message: String, timeoutMillis: Int): Boolean {
        return try {
            onView(isRootNonMain()).perform(WaitForAction(timeoutMillis, ViewMatchers.withText(message)))
            true
        } catch (e: PerformException) {
            if (e.cause !is TimeoutException) throw e
            false
        }
    }

    private fun perform(name: String, action: ViewAction) {
        onView(Selectors.withControlName(name)).perform(action)
    }
}
