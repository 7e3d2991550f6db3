/*
 * Builds the exception thrown when a captured screenshot differs from the stored one; the message
 * names the reference and, when an id is given, adds it on a second line.
 */
package com.genexus.android.uitesting.visual

import com.genexus.android.core.base.utils.Strings

class ScreenshotNotMatchingException(reference: String, resourceDiffId: String?) : Exception(getErrorMessage(reference, resourceDiffId)) {
    companion object {
        private fun getErrorMessage(reference: String, resourceDiffId: String?): String {
            val errorMessage = StringBuilder("'$reference' doesn't match with previous screenshot.")
            // A null or empty id adds nothing to the message.
            if (resourceDiffId != null && resourceDiffId.isNotEmpty()) {
                errorMessage.append(Strings.NEWLINE)
                errorMessage.append("The resource difference Id generated for this screenshot is '$resourceDiffId'.")
            }
            return errorMessage.toString()
        }
    }
}
