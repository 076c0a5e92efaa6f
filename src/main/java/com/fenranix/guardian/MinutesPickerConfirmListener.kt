package com.fenranix.guardian

import android.app.Dialog
import android.view.View
import android.widget.NumberPicker

/**
 * Click listener that hands the validator, both pickers, the selection callback and the dialog to
 * MainActivity.minutesPickerConfirmClick with the clicked view.
 */
class MinutesPickerConfirmListener(private val validator: (Int, Int) -> String?,
    private val hoursPicker: NumberPicker,
    private val minutesPicker: NumberPicker,
    private val activity: MainActivity,
    private val onSelected: (Int, Int) -> Unit,
    private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.minutesPickerConfirmClick(validator, hoursPicker, minutesPicker, activity, onSelected, dialog, view)
}
