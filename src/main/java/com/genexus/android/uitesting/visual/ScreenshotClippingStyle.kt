/*
 * Chooses whether a screenshot keeps the whole view or only the area the system bars leave free.
 */
package com.genexus.android.uitesting.visual

/**
 * SAFE_AREA leaves the system bars out of a screenshot (API 35 and above).
 */
enum class ScreenshotClippingStyle {
    NONE,
    SAFE_AREA
}
