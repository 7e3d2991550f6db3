/*
 * Keeps Espresso from running a command until the screen is ready. It registers polling idling
 * resources in the global IdlingRegistry and unregisters them later. Each register method builds
 * an idle condition: no loading indicator, a deadline passed, or a named control displayed.
 * register wraps that condition in a PollingIdlingResource, adds it to one of two lists and
 * registers it. The clear methods stop each resource's timer, unregister it and empty its list, so
 * callers register before a command and clear after it. Waiting resources share the view-visible
 * list and are cleared with it.
 */
package com.genexus.android.uitesting

import android.view.View

import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.espresso.matcher.ViewMatchers
import androidx.test.espresso.util.TreeIterables

import com.genexus.android.core.activities.ActivityHelper
import com.genexus.android.uitesting.idlingresources.IdleChecking

import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlin.concurrent.timer

/**
 * Registers the idling resources that Espresso waits for before a command runs. Each clear call
 * unregisters the resources of its kind that the last command registered.
 */
object IdlingResourcesManager {

    /**
     * Period, in milliseconds, of each resource's background check.
     */
    private const val POLL_MILLIS = 50L

    /**
     * Suffix counter for resource names. It is never reset, so names stay distinct across
     * commands; for example, the third registration of a wait is named "waiting #3".
     */
    private var registeredCount = 0
    private val loadingIndicatorResources = mutableListOf<PollingIdlingResource>()
    private val viewVisibleResources = mutableListOf<PollingIdlingResource>()

    fun clearCurrentLoadingIndicatorIdlingResources() = clear(loadingIndicatorResources)

    fun clearCurrentViewVisibleIdlingResources() = clear(viewVisibleResources)

    /**
     * Idle once the current activity shows no loading indicator.
     */
    fun registerLoadingIndicatorResource() {
        // The activity is read once here, so the check keeps looking at this activity even if
        // another one comes in front later.
        val activity = ActivityHelper.getCurrentActivity()
        register(loadingIndicatorResources, "loading indicator") {
            !IdleChecking.isLoadingIndicatorPresent(activity)
        }
    }

    /**
     * Idle once the given time has passed.
     */
    fun registerWaitingResource(time: Long, unit: TimeUnit) {
        // The deadline is fixed at registration: two seconds asked at time T gives endMillis T +
        // 2000, and the resource stays busy until then.
        val endMillis = System.currentTimeMillis() + unit.toMillis(time)
        register(viewVisibleResources, "waiting") { System.currentTimeMillis() >= endMillis }
    }

    /**
     * Idle once the control named target is displayed in the root view.
     */
    fun registerViewIdlingResource(rootView: View, target: String) {
        registerViewResource(rootView, target) { it }
    }

    /**
     * Like registerViewIdlingResource, comparing the names without their whitespaces.
     */
    fun registerStrippedViewIdlingResource(rootView: View, target: String) {
        registerViewResource(rootView, target) { name -> name.filterNot { it.isWhitespace() } }
    }

    /**
     * The normalization is applied both to the target and to every String tag. With whitespace
     * stripping, the target "LateControl" matches the tag "Late Control". Views whose tag is not a
     * String never match.
     */
    private fun registerViewResource(rootView: View, target: String, normalize: (String) -> String) {
        val name = normalize(target)
        register(viewVisibleResources, "view $target") {
            TreeIterables.breadthFirstViewTraversal(rootView).any {
                (it.tag as? String)?.let(normalize) == name && ViewMatchers.isDisplayed().matches(it)
            }
        }
    }

    private fun register(resources: MutableList<PollingIdlingResource>, name: String, isIdle: () -> Boolean) {
        // The counter is incremented before use, so the first name ends in #1.
        val resource = PollingIdlingResource("$name #${++registeredCount}", isIdle)
        resources.add(resource)
        IdlingRegistry.getInstance().register(resource)
    }

    private fun clear(resources: MutableList<PollingIdlingResource>) {
        for (resource in resources) {
            // The timer is cancelled together with the registration, so no background check keeps
            // running for a dropped resource.
            resource.stop()
            IdlingRegistry.getInstance().unregister(resource)
        }
        // Emptied so that a second clear finds nothing to unregister.
        resources.clear()
    }

    /**
     * Once Espresso found it busy, checks its condition on a background timer and calls back when
     * it turns idle, as Espresso waits for that callback.
     */
    private class PollingIdlingResource(private val name: String, private val isIdle: () -> Boolean) : IdlingResource {
        /**
         * Written by isIdleNow on Espresso's side and by the timer thread, hence volatile.
         */
        @Volatile
        private var busy = false
        private var poller: Timer? = null

        override fun getName() = name

        /**
         * Records a busy answer, which is what later lets the poller call back.
         */
        override fun isIdleNow() = isIdle().also { busy = !it }

        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback) {
            // A daemon timer does not keep the process alive. It checks every POLL_MILLIS until
            // stop cancels it, and calls back once per change from busy to idle.
            poller = timer(name, daemon = true, period = POLL_MILLIS) {
                if (busy && isIdle()) {
                    busy = false
                    callback.onTransitionToIdle()
                }
            }
        }

        fun stop() {
            // The poller is null when Espresso never asked for a callback, and then nothing is
            // cancelled.
            poller?.cancel()
        }
    }
}
