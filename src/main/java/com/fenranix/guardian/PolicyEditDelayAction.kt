/*
 * Closes the guard subpage, then hands the chosen policy JSON to the edit callback after a 120 ms
 * delay.
 */
package com.fenranix.guardian

import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONObject

internal class PolicyEditDelayAction(
    private val activity: MainActivity,
    private val overlay: FrameLayout,
    private val subpage: LinearLayout,
    private val onEdit: (JSONObject) -> Unit,
) : (JSONObject) -> Unit {
    override fun invoke(selected: JSONObject) {
        activity.dismissGuardSubpage(overlay)
        // Posting through the subpage's handler defers onEdit until after the dismiss call has
        // returned.
        subpage.handler.postDelayed({ onEdit(selected) }, 120)
    }
}
