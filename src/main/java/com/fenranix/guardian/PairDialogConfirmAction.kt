/*
 * Confirm handler for the pairing dialog. It normalizes the typed code and rejects it unless
 * exactly six characters remain, then closes the sheet and pairs using the code and the remark.
 */
package com.fenranix.guardian

import android.widget.EditText
import android.widget.FrameLayout

internal class PairDialogConfirmAction(
    private val activity: MainActivity,
    private val input: EditText,
    private val overlay: FrameLayout,
    private val remarkInput: EditText,
) : () -> Unit {
    override fun invoke() {
        val normalized = activity.normalizePairCode(input.text.toString())
        // Only the length after normalization is checked. On failure the sheet stays open so the
        // user can correct the code.
        if (normalized.length != 6) {
            activity.mark("请输入孩子端显示的 6 位字母数字配对码")
            return
        }
        activity.dismissSheet(overlay)
        activity.pairDevice(normalized, remarkInput.text.toString())
    }
}
