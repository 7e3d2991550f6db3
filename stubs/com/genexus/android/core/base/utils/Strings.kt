// Stand-in for the app framework's core class of the same name, which no registry serves.
package com.genexus.android.core.base.utils

object Strings {
    const val NEWLINE = "\n"
}
