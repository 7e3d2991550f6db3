// Stand-in for the app framework's core class of the same name, which no registry serves.
package com.genexus.android.core.common

import android.view.Window
import android.view.WindowInsets

object WindowApi35Helper {
    /** The heights of the top and bottom system bars, from the window's insets. */
    fun getBarsHeight(window: Window): IntArray {
        val insets = window.decorView.rootWindowInsets?.getInsets(WindowInsets.Type.systemBars())
        return intArrayOf(insets?.top ?: 0, insets?.bottom ?: 0)
    }
}
