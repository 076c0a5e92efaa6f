package com.fenranix.guardian

import android.view.View
import android.widget.FrameLayout

/**
 * Click listener that passes the layout, both texts and the flag to MainActivity.lambda143Click.
 */
class MainActivityLambda143(private val activity: MainActivity,
    private val layout: FrameLayout,
    private val text: String?,
    private val text2: String?,
    private val flag: Boolean) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.lambda143Click(activity, layout, text, text2, flag, view)
}
