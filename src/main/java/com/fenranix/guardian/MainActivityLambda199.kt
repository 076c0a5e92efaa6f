package com.fenranix.guardian

import android.view.View

/**
 * Click listener that passes three flags and the text to MainActivity.lambda199Click.
 */
class MainActivityLambda199(private val flag0: Boolean,
    private val activity: MainActivity,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val text: String?) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.lambda199Click(flag0, activity, flag1, flag2, text, view)
}
