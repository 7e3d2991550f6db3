/*
 * Holds two helpers for visual testing. One recognizes its exceptions anywhere in a cause chain;
 * the other compares a capture with a reference image pixel by pixel, within tolerances.
 */
package com.genexus.android.uitesting.visual

import android.graphics.Bitmap

import kotlin.math.abs

/**
 * Whether the exception, or one of its causes, comes from visual testing.
 */
fun isVisualTestingException(ex: Throwable): Boolean {
    // generateSequence follows cause until it is null, so a wrapped exception is found at any
    // depth.
    return generateSequence(ex) { it.cause }.any {
        it is ImageNotFoundException || it is ScreenshotNotMatchingException || it is VisualTestingServiceException
    }
}

/**
 * Whether both bitmaps have the same size and at most bitmapTolerance percent of their pixels
 * differ, a pixel differing when one of its channels differs by more than pixelTolerance percent.
 */
fun Bitmap.similarTo(other: Bitmap?, bitmapTolerance: Float, pixelTolerance: Float): Boolean {
    if (other == null || width != other.width || height != other.height) return false
    val pixels = IntArray(width * height)
    val otherPixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    other.getPixels(otherPixels, 0, width, 0, 0, width, height)
    // For example, a pixelTolerance of 10 gives 25.5, so a channel that differs by 26 makes the
    // pixel count as different.
    val maxChannelDifference = 255 * pixelTolerance / 100
    // The shifts 0, 8, 16 and 24 take the blue, green, red and alpha channels from each ARGB int.
    val differentPixels = pixels.indices.count { i ->
        (0 until 32 step 8).any { shift ->
            abs((pixels[i] shr shift and 0xFF) - (otherPixels[i] shr shift and 0xFF)) > maxChannelDifference
        }
    }
    // For example, 100 by 100 pixels with a bitmapTolerance of 1 allows up to 100 different
    // pixels, since 100 * 100 <= 1 * 10000.
    return differentPixels * 100f <= bitmapTolerance * pixels.size
}
