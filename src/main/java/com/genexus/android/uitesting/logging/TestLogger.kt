/*
 * Writes the start and the end of each test command as single info lines through the app's log
 * service.
 */
package com.genexus.android.uitesting.logging

import com.genexus.android.core.base.services.Services

import java.io.File

/**
 * Logs one line when a test command starts and one when it ends.
 */
object TestLogger {
    fun startingCommand(command: String, parameters: Map<String, Any?>) {
        // The map prints in its own order, for example {target=Go, context=null}.
        Services.Log.info("Starting command '$command' with parameters $parameters")
    }

    fun endingCommand(command: String, duration: Long, hasFailed: Boolean, screenshot: File?, resourceDiffId: String?) {
        // A null screenshot or id is printed as the word null.
        Services.Log.info("Ending command '$command': duration $duration ms, failed $hasFailed, " +
                "screenshot ${screenshot?.path}, resource difference id $resourceDiffId")
    }
}
