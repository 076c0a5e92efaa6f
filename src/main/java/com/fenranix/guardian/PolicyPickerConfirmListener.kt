package com.fenranix.guardian

import android.view.View
import android.widget.FrameLayout
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

/**
 * The BooleanRef and both sets are shared by reference, so any change made in closePolicyAppPicker
 * is seen by every holder.
 */
class PolicyPickerConfirmListener(private val closing: Ref.BooleanRef,
    private val activity: MainActivity,
    private val overlay: FrameLayout,
    private val previousOverlay: View,
    private val previousDismiss: () -> Unit,
    private val selectedPackages: LinkedHashSet<String>,
    private val workingSelection: LinkedHashSet<String>,
    private val onDone: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View) = closePolicyAppPicker(closing, activity, overlay, previousOverlay, previousDismiss, selectedPackages, workingSelection, onDone, true)
}
