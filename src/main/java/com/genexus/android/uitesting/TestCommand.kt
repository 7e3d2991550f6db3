/*
 * Runs a named UI test command with its parameters, wrapping a caller-supplied action with
 * logging, idling-resource setup and failure capture. Callers build the command with the fluent
 * setters, then call logAndRun. logAndRun fails if no command was set. Before the action runs, it
 * clears the idling resources from earlier commands and registers new ones: one for any loading
 * indicator already present, and one either for a fixed wait or for the target control after
 * trying to scroll it into view. The finally block always reports the end of the command. On
 * failure, the report includes a screenshot or the latest resource diff id.
 */
package com.genexus.android.uitesting

import android.app.Activity
import android.os.Build

import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.uiautomator.UiDevice

import com.genexus.android.core.activities.ActivityHelper
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.utils.ResultRunnable
import com.genexus.android.core.utils.UITestingUtils
import com.genexus.android.uitesting.getters.Root
import com.genexus.android.uitesting.idlingresources.IdleChecking
import com.genexus.android.uitesting.logging.TestLogger
import com.genexus.android.uitesting.matchers.Selectors
import com.genexus.android.uitesting.system.SystemDialog
import com.genexus.android.uitesting.utils.Device
import com.genexus.android.uitesting.utils.ViewHelper
import com.genexus.android.uitesting.visual.isVisualTestingException

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Each instance holds one command name and its parameters. The first-command flag is shared by all
 * instances.
 */
class TestCommand {

    companion object {
        const val BACK = "back"
        const val TAP = "tap"
        const val LONG_TAP = "longTap"
        const val DOUBLE_TAP = "doubleTap"
        const val FILL = "fill"
        const val PICK_DATE = "pickDate"
        const val PICK_TIME = "pickTime"
        const val PICK_DATETIME = "pickDateTime"
        const val SELECT_VALUE = "selectValue"
        const val SWIPE = "swipe"
        const val DRAG = "drag"
        const val WAIT = "wait"
        const val VERIFY_TEXT = "verifyText"
        const val VERIFY_GRID_ROWS_COUNT = "verifyGridRowsCount"
        const val VERIFY_CHECKBOX = "verifyCheckbox"
        const val VERIFY_CONTROL_VALUE = "verifyControlValue"
        const val VERIFY_CONTROL_ENABLED = "verifyControlEnabled"
        const val VERIFY_CONTROL_VISIBLE = "verifyControlVisible"
        const val VERIFY_MSG = "verifyMsg"
        const val VERIFY_SCREENSHOT = "verifyScreenshot"
        const val TAP_SYSTEM_ALERT_IF_SHOWN = "tapSystemAlertIfShown"
        const val IS_CONTROL_ENABLED = "isControlEnabled"
        const val IS_CONTROL_VISIBLE = "isControlVisible"
        const val GET_CONTROL_VALUE = "getControlValue"
        const val GET_CHECKBOX_VALUE = "getCheckboxValue"
        const val GET_GRID_ROWS_COUNT = "getGridRowsCount"
        const val IS_SHOWING_MESSAGE = "isShowingMessage"
        const val GET_MESSAGE_TEXT = "getMessageText"
        const val VERIFY_CONDITION = "verifyCondition"

        /**
         * For these commands, a fixed wait is used when the expected value is false, instead of
         * waiting for the control.
         */
        private val VISIBILITY_CHECK_COMMANDS =
            listOf(VERIFY_CONTROL_VISIBLE, VERIFY_TEXT, VERIFY_MSG)
        /**
         * For these commands, the target's idling resource is registered in its
         * whitespace-stripped form.
         */
        private val STRIP_WHITESPACES_COMMANDS =
            listOf(VERIFY_CONTROL_VALUE, VERIFY_TEXT, VERIFY_MSG)
        /**
         * Process-wide flag. It is set to false on the first logAndRun and never set back, so the
         * dialog check runs once per process.
         */
        private var isFirstCommand = true
    }

    private var command: String? = null
    /**
     * Insertion order is kept, so TestLogger.startingCommand receives the parameters in the order
     * they were added.
     */
    private var parameters = LinkedHashMap<String, Any?>()

    fun withCommand(command: String): TestCommand {
        this.command = command

        return this
    }

    fun withParameter(name: String, value: Any?): TestCommand {
        this.parameters[name] = value

        return this
    }

    /**
     * Replaces all current parameters, so values added earlier with withParameter are lost.
     */
    fun withParameters(parameters: Map<String, Any?>): TestCommand {
        this.parameters.clear()
        for ((key, value) in parameters) {
            this.parameters[key] = value
        }

        return this
    }

    /**
     * Executes the passed runnable action notifying the logger of command execution.
     *
     * @param r the action to run
     */
    fun logAndRun(r: Runnable) {
        // The wrapped action's result is thrown away.
        logAndRun(ResultRunnable {
            r.run()
        })
    }

    /**
     * Executes the passed [ResultRunnable] action notifying the logger of command execution.
     *
     * @param r the action to run
     * @return the property value (if any)
     */
    fun <T> logAndRun(r: ResultRunnable<T>): T? {
        // Only checked before the first command of the run.
        if (isFirstCommand) {
            isFirstCommand = false
            // Only exactly API 33 gets the dialog check; other versions skip it.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                tryDismissingBluetoothKeepsStoppingDialog()
            }
        }

        var result: T? = null

        // Precondition: withCommand must have been called before logAndRun.
        val command = command ?: throw IllegalArgumentException("Command cannot be null")
        // A non-String context or target value throws ClassCastException here, before any logging
        // takes place.
        val context = parameters["context"] as String?
        val target = parameters["target"] as String?
        val startMillis = System.currentTimeMillis()
        var hasFailed = false
        var screenshotFile: File? = null
        var resourceDiffId: String? = null
        TestLogger.startingCommand(command, parameters)

        // If a loading indicator is present when the command begins, register an idling resource
        // for it before executing the command.
        IdlingResourcesManager.clearCurrentLoadingIndicatorIdlingResources()
        val currentActivity = ActivityHelper.getCurrentActivity()
        if (IdleChecking.isLoadingIndicatorPresent(currentActivity)) {
            IdlingResourcesManager.registerLoadingIndicatorResource()
        }

        // Clearing happens before scrolling, so view resources from the previous command do not
        // carry over.
        IdlingResourcesManager.clearCurrentViewVisibleIdlingResources()
        scrollTo(target, context)
        if (!target.isNullOrEmpty()) {
            // For example, verifyControlValue with value "abc", isControlVisible, or verifyText
            // with expected=false registers a fixed 2500 ms wait instead of waiting on the
            // control.
            if (shouldWaitForCommand(command, parameters)) {
                IdlingResourcesManager.registerWaitingResource(2500, TimeUnit.MILLISECONDS)
            } else if (shouldWaitForControl(target, context)) { // Is in non-special context and not fully visible.
                // The view idling resource searches the non-main view returned by Root, not the
                // activity's main root.
                val rootView = Root().getNonMainView()
                if (STRIP_WHITESPACES_COMMANDS.contains(command)) {
                    IdlingResourcesManager.registerStrippedViewIdlingResource(rootView, target)
                } else { // Whitespaces are only stripped for verifyControlValue, verifyText and verifyMsg commands
                    IdlingResourcesManager.registerViewIdlingResource(rootView, target)
                }
            }
        }

        try {
            result = r.run()
        } catch (ex: Throwable) {
            // The finally block reads this flag to report the command as failed.
            hasFailed = true
            if (shouldTakeScreenshot(command, ex)) {
                screenshotFile = takeScreenshotFor(command)
                if (screenshotFile == null) {
                    Services.Log.error("Command screenshot not taken because " +
                            "UiDevice couldn't take it or current Activity is null")
                }
            } else {
                // Only a verifyScreenshot command that failed with a visual testing exception
                // reaches this branch. Such failures are reported with the diff id instead of a
                // screenshot.
                resourceDiffId = getLatestResourceDiffId()
                Services.Log.info("Command screenshot not taken " +
                        "because exception comes from Visual Testing")
            }
            // The original exception is rethrown unchanged once the failure artifacts are
            // collected.
            throw ex
        } finally {
            // Runs on success and failure alike, so every startingCommand is matched by an
            // endingCommand with the elapsed milliseconds.
            val duration = System.currentTimeMillis() - startMillis
            TestLogger.endingCommand(command, duration,
                hasFailed, screenshotFile, resourceDiffId)
        }

        return result
    }

    private fun shouldWaitForCommand(command: String, parameters: Map<String, Any?>?): Boolean {
        return isVisibilityCheckCommand(command, parameters) || isValueCheckCommand(command, parameters)
    }

    private fun isVisibilityCheckCommand(command: String, parameters: Map<String, Any?>?): Boolean {
        // && binds tighter than ||, so isControlVisible always qualifies. The listed commands
        // qualify only when "expected" is exactly Boolean false; a missing or null value does not
        // qualify.
        return VISIBILITY_CHECK_COMMANDS.contains(command) &&
                parameters?.get("expected") == false || command == IS_CONTROL_VISIBLE
    }

    private fun isValueCheckCommand(command: String, parameters: Map<String, Any?>?): Boolean {
        val value = parameters?.get("value")
        // An empty string, null or non-String value does not trigger the fixed wait.
        val hasValidValue = value is String && value.isNotEmpty()
        return command == VERIFY_CONTROL_VALUE && hasValidValue
    }

    private fun shouldWaitForControl(target: String?, context: String?): Boolean {
        // In the application bar context no wait is registered. Elsewhere the wait is registered
        // only when the target is not already fully visible.
        return !isSpecialContext(context) && !ViewHelper.isFullyVisible(target)
    }

    private fun isSpecialContext(context: String?): Boolean {
        // Compares the context, ignoring case, with the string form of
        // UITestingContext.ApplicationBar.
        return if (context.isNullOrEmpty()) false else context.equals(UITestingContext.ApplicationBar.toString(), true)
    }

    private fun getLatestResourceDiffId(): String? {
        return UITestingUtils.getLatestResourceDiffId()
    }


    /**
     * The prefix is the current test name and the command joined by a dot, e.g. test "Login" with
     * tap gives "Login.tap".
     */
    private fun takeScreenshotFor(command: String): File? {
        val filePrefix = UITestingUtils.getCurrentTest() + "." + command
        val activity = ActivityHelper.getCurrentActivity()
        return Device.takeScreenshot(activity, filePrefix)
    }

    private fun shouldTakeScreenshot(command: String, ex: Throwable): Boolean {
        // Avoid taking a screenshot when the exception comes from a visual testing command.
        return !(command == VERIFY_SCREENSHOT && isVisualTestingException(ex))
    }

    private fun scrollTo(target: String?, context: String?) {
        // Do not scroll for verifyMsg commands.
        if (command == VERIFY_MSG) {
            return
        }
        // Without a target, or in the application bar context, there is nothing to scroll to.
        if (target.isNullOrEmpty() || isSpecialContext(context)) {
            return
        }
        // The main view container may not be attached yet, so wait a few attempts for a
        // current activity before looking for the target inside it.

        var currentActivity: Activity? = null
        // Polls at most 10 times, sleeping 250 ms before each lookup, so it waits about 2.5 s at
        // most. It sleeps once even when an activity is available straight away.
        var attempts = 0
        while (currentActivity == null) {
            attempts++
            if (attempts > 10) {
                break
            }
            Thread.sleep(250)
            currentActivity = ActivityHelper.getCurrentActivity()
        }
        val currentRootView = ViewHelper.getRootView(currentActivity) ?: return
        val targetControl = ViewHelper.getControlFromRootView(currentRootView, target)
        // A control that is already fully visible needs no scrolling. A missing or partly visible
        // control falls through to the hierarchy search.
        if (targetControl != null && ViewHelper.isFullyVisible(targetControl)) {
            return
        }
        Selectors.tryFindingInHierarchyAndScroll(target)
    }

    private fun tryDismissingBluetoothKeepsStoppingDialog() {
        // UiDevice works at the device level, so it can reach system dialogs shown outside the app
        // under test.
        val device: UiDevice = UiDevice.getInstance(InstrumentationRegistry.getInstrumentation())
        val systemDialog = SystemDialog(device, "Bluetooth keeps stopping")
        // Taps the "Close app" button only if the dialog is currently shown.
        systemDialog.tapIfShown("Close app")
    }
}
