/*
 * Applies the typed community search by storing the trimmed text on the activity, closing the
 * sheet and redrawing the current tab.
 */
package com.fenranix.guardian

import android.widget.EditText
import android.widget.FrameLayout

internal class ResourceSearchApplyAction(
    private val activity: MainActivity,
    private val input: EditText,
    private val overlay: FrameLayout,
) : () -> Unit {
    override fun invoke() {
        activity.communitySearchQuery = input.text.toString().trim()
        activity.dismissSheet(overlay)
        // The query is set before the redraw so that the render reads the new value.
        activity.renderCurrentTab()
    }
}
