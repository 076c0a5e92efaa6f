/*
 * Shows a two-item dialog for choosing a geofence center. The first item writes the child's latest
 * location into the shared selectedCenter and centerLabel refs and updates the address view in
 * place, so a later save reads that choice. The second item closes the subpage and only shows a
 * hint message; the negative button just closes the dialog.
 */
package com.fenranix.guardian

import android.app.AlertDialog
import android.widget.FrameLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class FenceCenterDialogAction(
    private val mainActivity: MainActivity,
    private val selectedCenter: Ref.ObjectRef<NativeLocationMapPanel.LocationPoint?>,
    private val centerLabel: Ref.ObjectRef<String>,
    private val addressValue: android.widget.LinearLayout,
    private val overlay: FrameLayout
) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(mainActivity)
            .setTitle("\u9009\u62e9\u56f4\u680f\u4e2d\u5fc3")
            .setItems(arrayOf("\u4f7f\u7528\u5b69\u5b50\u5f53\u524d\u4f4d\u7f6e", "\u5728\u5730\u56fe\u4e0a\u957f\u6309\u9009\u62e9")) { _, choice ->
                if (choice == 0) {
                    // With no location available, a message is shown and the previous selection
                    // stays as it was.
                    val point = mainActivity.locationPointOrNull()
                    if (point == null) {
                        mainActivity.mark("\u5b69\u5b50\u7aef\u8fd8\u6ca1\u6709\u53ef\u7528\u4f4d\u7f6e")
                    } else {
                        selectedCenter.element = point
                        centerLabel.element = "\u5b69\u5b50\u5f53\u524d\u4f4d\u7f6e"
                        (addressValue.getChildAt(0) as? TextView)?.text = centerLabel.element
                        addressValue.findViewWithTag<TextView>("fence_center_detail")
                            ?.text = mainActivity.fenceCenterDetail(point)
                    }
                } else {
                    // This path closes the subpage without touching selectedCenter or centerLabel.
                    mainActivity.dismissGuardSubpage(overlay)
                    mainActivity.mark("\u8bf7\u5728\u5730\u56fe\u76ee\u6807\u4f4d\u7f6e\u957f\u6309\uff0c\u9009\u4e2d\u540e\u4f1a\u7ee7\u7eed\u8bbe\u7f6e\u56f4\u680f")
                }
            }
            .setNegativeButton("\u53d6\u6d88", null)
            .show()
    }
}
