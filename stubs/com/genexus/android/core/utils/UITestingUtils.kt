// Stand-in for the app framework's core class of the same name, which no registry serves: the
// running test's name and the latest resource difference id, kept in memory.
package com.genexus.android.core.utils

object UITestingUtils {
    private var currentTest: String? = null
    private var latestResourceDiffId: String? = null

    fun getCurrentTest() = currentTest

    fun setCurrentTest(name: String?) {
        currentTest = name
    }

    fun getLatestResourceDiffId() = latestResourceDiffId

    fun setLatestResourceDiffId(id: String?) {
        latestResourceDiffId = id
    }
}
