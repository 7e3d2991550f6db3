/*
 * Builds, in code, a vertical screen of tagged controls that the tests find by name. A base class
 * creates that screen under Robolectric, with native graphics, before each test. The activity
 * exposes the controls that tests show, hide or scroll. The base class looks views up by tag and
 * clears both kinds of idling resource after every test, so nothing one test registers holds up
 * the next.
 */
package com.genexus.android.uitesting

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

import com.genexus.android.core.controls.DataBoundControl
import com.genexus.android.core.controls.GxButton
import com.genexus.android.core.controls.GxCheckBox
import com.genexus.android.core.controls.GxTextBlockTextView
import com.genexus.android.core.fragments.GridContainer

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A screen of stand-in controls, each named by its tag, as an app's screen would hold them.
 */
class TestActivity : Activity() {
    /**
     * Exposed so tests can toggle visibility or read the scroll position.
     */
    lateinit var progress: ProgressBar
    lateinit var late: View
    lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Sets the tag that names the control and a width of 200 pixels, with a height of 40
        // pixels unless another is given, then returns the view for chaining.
        fun <V : View> add(parent: LinearLayout, name: String, view: V, height: Int = 40) =
            view.also { it.tag = name; parent.addView(it, LinearLayout.LayoutParams(200, height)) }
        add(content, "Title", GxTextBlockTextView(this)).text = "Welcome"
        add(content, "Go", GxButton(this)).text = "Go"
        // The wrapped edit text starts with text that getControlValue is expected to return.
        add(content, "UserName", DataBoundControl(this, EditText(this).apply { setText("John") }))
        add(content, "Accept", DataBoundControl(this, GxCheckBox(this).apply { isChecked = true }))
        // Three rows, the count that getGridRowsCount is expected to report.
        add(content, "Grid", GridContainer(this)).data = listOf("a", "b", "c")
        // Hidden from the start, so the loading wait is idle unless a test shows it.
        progress = add(content, "Progress", ProgressBar(this)).apply { visibility = View.GONE }
        late = add(content, "Late Control", GxButton(this)).apply { visibility = View.GONE }
        val scrolled = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Only 100 pixels high over a 1000-pixel spacer, so Bottom starts out of view and scrollY
        // stays 0 until something scrolls.
        scroll = add(content, "Scroll", ScrollView(this), 100).apply { addView(scrolled) }
        add(scrolled, "Spacer", View(this), 1000)
        add(scrolled, "Bottom", GxButton(this))
        setContentView(content)
    }
}

/**
 * Starts the screen for each test and, after it, drops the idling resources that its last command
 * left registered.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ActivityTest {
    /**
     * Created afresh for each test, since JUnit makes a new instance per test; setup runs the
     * activity through to resumed and visible.
     */
    protected val activity: TestActivity = Robolectric.buildActivity(TestActivity::class.java).setup().get()

    /**
     * Fails with a NullPointerException when no view has the tag, because the platform result is
     * returned as a non-null View.
     */
    protected fun control(name: String): View = activity.window.decorView.findViewWithTag(name)

    @After
    fun clearIdlingResources() {
        IdlingResourcesManager.clearCurrentViewVisibleIdlingResources()
        IdlingResourcesManager.clearCurrentLoadingIndicatorIdlingResources()
    }
}
