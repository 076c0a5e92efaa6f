/*
 * Resets the community search query to an empty string, closes the sheet and redraws the current
 * tab with the emptied query.
 */
package com.fenranix.guardian

import android.widget.FrameLayout

internal class ResourceSearchClearAction(
    private val activity: MainActivity,
    private val overlay: FrameLayout,
) : () -> Unit {
    override fun invoke() {
        activity.communitySearchQuery = ""
        activity.dismissSheet(overlay)
        activity.renderCurrentTab()
    }
}
