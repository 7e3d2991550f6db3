/*
 * Uses UI Automator to tap a button of a system dialog, only while that dialog's title is on
 * screen.
 */
package com.genexus.android.uitesting.system

import androidx.test.uiautomator.By
import androidx.test.uiautomator.UiDevice

/**
 * A dialog of the system, known by its title.
 */
class SystemDialog(private val device: UiDevice, private val title: String) {
    fun tapIfShown(button: String) {
        if (device.hasObject(By.text(title))) {
            // A missing button leaves findObject null, and nothing is tapped.
            device.findObject(By.text(button))?.click()
        }
    }
}
