/*
 * Signals that no reference image exists, and names the reference in its message.
 */
package com.genexus.android.uitesting.visual

class ImageNotFoundException(reference: String) : Exception("No reference image found for '$reference'.")
