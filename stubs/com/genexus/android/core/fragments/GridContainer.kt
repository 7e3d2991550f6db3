// Stand-in for the app framework's grid, which no registry serves: a view showing its data rows.
package com.genexus.android.core.fragments

import android.content.Context
import android.view.View

class GridContainer(context: Context) : View(context) {
    var data: List<Any> = emptyList()
}
