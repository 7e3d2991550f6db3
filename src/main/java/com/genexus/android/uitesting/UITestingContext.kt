/*
 * Holds ApplicationBar as the one special context a command's target can name.
 */
package com.genexus.android.uitesting

/**
 * Special contexts a command's target may be in. Their controls are neither scrolled to nor waited
 * for.
 */
enum class UITestingContext {
    ApplicationBar
}
