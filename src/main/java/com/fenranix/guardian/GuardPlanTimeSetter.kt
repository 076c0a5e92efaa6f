/*
 * Callback that stores a picked time string in a shared reference and shows it in the time label.
 */
package com.fenranix.guardian

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class GuardPlanTimeSetter(
    private val selectedTime: Ref.ObjectRef<String>,
    private val timeValue: TextView,
) : (String) -> Unit {
    override fun invoke(time: String) {
        // The reference object is shared with the code that created this setter, so that code can
        // read back the latest pick.
        selectedTime.element = time
        timeValue.text = selectedTime.element
    }
}
