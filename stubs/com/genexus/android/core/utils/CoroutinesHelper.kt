// Stand-in for the app framework's core class of the same name, which no registry serves.
package com.genexus.android.core.utils

import android.os.Handler
import android.os.HandlerThread

object CoroutinesHelper {
    /** A handler on a background thread, so callbacks run while the caller blocks. */
    val handler: Handler by lazy {
        Handler(HandlerThread("CoroutinesHelper").apply { start() }.looper)
    }
}
