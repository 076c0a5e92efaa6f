/*
 * Opens the fence child picker. For a picked token that differs from parentToken, it closes the
 * subpage, selects that child and opens fence settings once the selection finishes.
 */
package com.fenranix.guardian

import android.widget.FrameLayout

internal class FenceChildPickerAction(
    private val mainActivity: MainActivity,
    private val overlay: FrameLayout
) : () -> Unit {
    override fun invoke() {
        mainActivity.showFenceChildPicker { token ->
            if (token == mainActivity.parentToken) {
                mainActivity.mark("\u5f53\u524d\u5df2\u7ecf\u662f ${mainActivity.currentDeviceDisplayName()}")
            } else {
                mainActivity.dismissGuardSubpage(overlay)
                mainActivity.selectChild(token) {
                    mainActivity.showFenceSettingsAfterMembership()
                }
            }
        }
    }
}
