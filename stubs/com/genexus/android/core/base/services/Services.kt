// Stand-in for the app framework's core services, which no registry serves: logging goes to
// android.util.Log and the application's context is the instrumentation's target context.
package com.genexus.android.core.base.services

import android.content.Context
import androidx.test.platform.app.InstrumentationRegistry

object Services {
    object Log {
        private const val TAG = "Services"

        fun info(message: String) {
            android.util.Log.i(TAG, message)
        }

        fun warning(message: String) {
            android.util.Log.w(TAG, message)
        }

        fun error(message: String) {
            android.util.Log.e(TAG, message)
        }

        fun error(tag: String, message: String, throwable: Throwable? = null) {
            android.util.Log.e(tag, message, throwable)
        }
    }

    object Application {
        val appContext: Context
            get() = InstrumentationRegistry.getInstrumentation().targetContext.applicationContext
    }
}
