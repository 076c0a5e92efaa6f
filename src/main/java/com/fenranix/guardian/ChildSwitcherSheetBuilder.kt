/*
 * Fills a child-switcher sheet with one row per binding object, followed by a horizontal row of
 * two buttons. Each button closes the sheet first, then either opens the pairing dialog or resyncs
 * children from the server.
 */
package com.fenranix.guardian

internal class ChildSwitcherSheetBuilder(
    private val bindings: org.json.JSONArray,
    private val mainActivity: MainActivity
) : (android.widget.LinearLayout, android.widget.FrameLayout) -> Unit {
    override fun invoke(sheet: android.widget.LinearLayout, overlay: android.widget.FrameLayout) {
        for (index in 0 until bindings.length()) {
            // Non-object entries are skipped, but index still counts them, so if entry 0 is
            // skipped, the first row shown gets a top margin of 9 instead of 0.
            val binding = bindings.optJSONObject(index) ?: continue
            sheet.addView(mainActivity.childSwitcherRow(binding, index, overlay).also { row ->
                mainActivity.topMargin(row, if (index == 0) 0 else 9)
            })
        }
        val actions = android.widget.LinearLayout(mainActivity).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
        }
        mainActivity.topMargin(actions, 14)
        actions.addView(mainActivity.inviteDialogButton("绑定新孩子", 0xFF34C759.toInt()) {
            mainActivity.dismissSheet(overlay)
            mainActivity.showPairDialog()
        }.also { button -> mainActivity.rightMargin(button, 6) })
        actions.addView(mainActivity.inviteDialogButton("刷新列表", 0xFF007AFF.toInt()) {
            mainActivity.dismissSheet(overlay)
            mainActivity.syncChildrenFromServer()
        }.also { button -> mainActivity.leftMargin(button, 6) })
        sheet.addView(actions)
    }
}
