package com.fenranix.guardian

import android.app.Dialog
import android.view.View
import android.widget.NumberPicker
import kotlin.jvm.functions.Function2

/**
 * Click listener that hands both pickers, both callbacks and the dialog to
 * MainActivity.lambda1Click with the clicked view.
 */
class MainActivityLambda1(private val callback: Function2<*, *, *>,
    private val picker: NumberPicker,
    private val picker2: NumberPicker,
    private val activity: MainActivity,
    private val callback2: Function2<*, *, *>,
    private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.lambda1Click(callback, picker, picker2, activity, callback2, dialog, view)
}
