/*
 * Closes the given overlay sheet on the activity, then opens the permission status sheet in its
 * place.
 */
package com.fenranix.guardian

import android.widget.FrameLayout

internal class AdvancedActivationGuideDismiss(
    private val activity: MainActivity,
    private val overlay: FrameLayout
) : () -> Unit {
    override fun invoke() {
        activity.dismissSheet(overlay)
        activity.showPermissionStatusSheet()
    }
}
