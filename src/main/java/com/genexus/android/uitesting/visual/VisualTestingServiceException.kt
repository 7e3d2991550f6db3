/*
 * Reports a failed or rejected exchange with the visual testing service and keeps any underlying
 * cause.
 */
package com.genexus.android.uitesting.visual

class VisualTestingServiceException(message: String, cause: Throwable? = null) : Exception(message, cause)
