/*
 * Saves a geofence from the shared center and radius refs when invoked with the subpage overlay.
 */
package com.fenranix.guardian

import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

internal class FenceCenterSaveAction(
    private val selectedCenter: Ref.ObjectRef<NativeLocationMapPanel.LocationPoint?>,
    private val mainActivity: MainActivity,
    private val selectedRadius: Ref.IntRef
) : (FrameLayout) -> Unit {
    override fun invoke(overlay: FrameLayout) {
        val center = selectedCenter.element
        // With no center chosen yet, a message is shown and the overlay stays open; otherwise the
        // overlay is closed before saveGeofence receives the radius and center.
        if (center == null) {
            mainActivity.mark("\u8bf7\u5148\u83b7\u53d6\u5b69\u5b50\u4f4d\u7f6e\u6216\u5728\u5730\u56fe\u4e0a\u9009\u62e9\u4f4d\u7f6e")
            return
        }
        mainActivity.dismissGuardSubpage(overlay)
        mainActivity.saveGeofence(selectedRadius.element, center)
    }
}
