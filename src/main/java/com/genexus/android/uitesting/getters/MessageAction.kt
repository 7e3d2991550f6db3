/*
 * Espresso action that copies a TextView's text into a caller-supplied ObjectRef for reading a
 * dialog message.
 */
package com.genexus.android.uitesting.getters

import android.view.View
import android.widget.TextView
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers
import kotlin.jvm.internal.Ref

internal class MessageAction(private val message: Ref.ObjectRef<String>) : ViewAction {
	override fun getConstraints() = ViewMatchers.isAssignableFrom(TextView::class.java)

	override fun getDescription() = "get dialog message"

	override fun perform(uiController: UiController?, view: View) = with(view as TextView) {
		// toString drops span styling, so the stored value compares as plain text.
		message.element = text.toString()
	}
}
