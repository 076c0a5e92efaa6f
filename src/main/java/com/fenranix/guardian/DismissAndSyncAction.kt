/*
 * Callback that dismisses the given sheet overlay first and then syncs children from the server.
 */
package com.fenranix.guardian

import android.widget.FrameLayout

internal class DismissAndSyncAction(
    private val activity: MainActivity,
    private val overlay: FrameLayout
) : () -> Unit {
    override fun invoke() {
        activity.dismissSheet(overlay)
        activity.syncChildrenFromServer()
    }
}
