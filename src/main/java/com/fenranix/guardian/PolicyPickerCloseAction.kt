/*
 * Close callback for the policy app picker that forwards its captured state to
 * closePolicyAppPicker. The closing flag, the previous overlay and its dismiss callback, both
 * selection sets and onDone are passed unchanged. The final argument is always false.
 */
package com.fenranix.guardian

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class PolicyPickerCloseAction(
    private val closing: Ref.BooleanRef,
    private val activity: MainActivity,
    private val overlay: FrameLayout,
    private val previousOverlay: View?,
    private val previousDismiss: (() -> Unit)?,
    private val selectedPackages: LinkedHashSet<String>,
    private val workingSelection: LinkedHashSet<String>,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        closePolicyAppPicker(
            closing,
            activity,
            overlay,
            previousOverlay,
            previousDismiss,
            selectedPackages,
            workingSelection,
            onDone,
            false,
        )
    }
}
