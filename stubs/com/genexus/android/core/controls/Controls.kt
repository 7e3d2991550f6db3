// Stand-ins for the app framework's controls, which no registry serves.
package com.genexus.android.core.controls

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView

interface IGxTextView {
    val caption: String
}

class GxTextBlockTextView(context: Context) : TextView(context), IGxTextView {
    override val caption get() = text.toString()
}

class GxButton(context: Context) : Button(context), IGxTextView {
    override val caption get() = text.toString()
}

class GxCheckBox(context: Context) : CheckBox(context)

/** A control bound to data, holding its editing view. */
class DataBoundControl(context: Context, val attribute: View) : FrameLayout(context) {
    init {
        addView(attribute)
    }

    val gxValue: String
        get() = when (attribute) {
            is CheckBox -> attribute.isChecked.toString()
            is TextView -> attribute.text.toString()
            else -> ""
        }
}
