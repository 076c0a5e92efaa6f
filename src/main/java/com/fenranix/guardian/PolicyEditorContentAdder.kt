/*
 * Builder callback that adds the prebuilt editor content to the subpage and ignores the message
 * overlay argument.
 */
package com.fenranix.guardian

import android.widget.FrameLayout
import android.widget.LinearLayout

internal class PolicyEditorContentAdder(
    private val content: LinearLayout,
) : (LinearLayout, FrameLayout) -> Unit {
    override fun invoke(subpage: LinearLayout, messageOverlay: FrameLayout) {
        subpage.addView(content)
    }
}
