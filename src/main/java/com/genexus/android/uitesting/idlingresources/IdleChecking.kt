/*
 * Decides whether the screen is busy loading by scanning the activity's view tree for a progress
 * bar that is shown.
 */
package com.genexus.android.uitesting.idlingresources

import android.app.Activity
import android.widget.ProgressBar

import androidx.test.espresso.util.TreeIterables

import com.genexus.android.uitesting.utils.ViewHelper

object IdleChecking {
    /**
     * Whether the activity shows a loading indicator: a progress bar that is shown.
     */
    fun isLoadingIndicatorPresent(activity: Activity?): Boolean {
        // No activity or no window counts as idle, so there is nothing to wait for.
        val rootView = ViewHelper.getRootView(activity) ?: return false
        // isShown also requires every ancestor to be visible, so a bar inside a hidden container
        // does not count.
        return TreeIterables.breadthFirstViewTraversal(rootView).any { it is ProgressBar && it.isShown }
    }
}
