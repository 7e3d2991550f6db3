// Stand-in for the app framework's core class of the same name, which no registry serves.
package com.genexus.android.core.activities

import android.app.Activity
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage

object ActivityHelper {
    /** The resumed activity, or null. Called on the main thread. */
    fun getCurrentActivity(): Activity? =
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).firstOrNull()
}
