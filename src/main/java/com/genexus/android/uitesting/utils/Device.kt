/*
 * Takes a screenshot through UI Automator's device and the given activity, naming it after the
 * prefix and the current time in milliseconds. An IOException is logged and turned into null;
 * other failures propagate.
 */
package com.genexus.android.uitesting.utils

import android.app.Activity

import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.uiautomator.UiDevice

import com.genexus.android.core.base.services.Services
import com.genexus.android.uitesting.visual.Screenshot

import java.io.File
import java.io.IOException

object Device {
    /**
     * Saves a screenshot named after the prefix and the time. Returns null when none is taken.
     */
    fun takeScreenshot(activity: Activity?, prefix: String): File? {
        val device = UiDevice.getInstance(InstrumentationRegistry.getInstrumentation())
        return try {
            // For example, the prefix "Login.tap" gives a name that begins with "Login.tap."
            // followed by the epoch milliseconds.
            Screenshot.takeAndSave(device, activity, "$prefix.${System.currentTimeMillis()}")
        } catch (e: IOException) {
            Services.Log.error("Device", "Screenshot not taken", e)
            null
        }
    }
}
