// Stand-in for the app framework's core class of the same name, which no registry serves.
package com.genexus.android.core.base.utils

fun interface ResultRunnable<T> {
    fun run(): T
}
