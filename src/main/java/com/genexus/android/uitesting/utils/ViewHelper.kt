/*
 * Looks up controls by tag in the current activity's window and tells whether a view lies entirely
 * on screen.
 */
package com.genexus.android.uitesting.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View

import com.genexus.android.core.activities.ActivityHelper

object ViewHelper {
    /**
     * Null when there is no activity or the activity has no window.
     */
    fun getRootView(activity: Activity?): View? = activity?.window?.decorView

    /**
     * The control named target, which is its view tag, or null when the root view has none.
     */
    fun getControlFromRootView(rootView: View, target: String): View? = rootView.findViewWithTag(target)

    /**
     * Whether the view is shown and the whole of it lies within the screen.
     */
    fun isFullyVisible(view: View): Boolean {
        val rect = Rect()
        // getGlobalVisibleRect is false when no part of the view is visible. Otherwise the visible
        // part must match the full size: a 200 by 40 view cut to 200 by 30 at the screen edge is
        // not fully visible.
        return view.isShown && view.getGlobalVisibleRect(rect) &&
                rect.width() == view.width && rect.height() == view.height
    }

    /**
     * Whether the control named target is fully visible in the current activity.
     */
    fun isFullyVisible(target: String?): Boolean {
        val rootView = getRootView(ActivityHelper.getCurrentActivity())
        // A null name or no current activity gives false rather than an error.
        if (target == null || rootView == null) return false
        return getControlFromRootView(rootView, target)?.let { isFullyVisible(it) } ?: false
    }
}
