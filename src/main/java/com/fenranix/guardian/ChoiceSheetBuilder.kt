/*
 * Adds one row per sheet action to the sheet in list order, each row built by the activity with
 * the overlay.
 */
package com.fenranix.guardian

import android.widget.FrameLayout
import android.widget.LinearLayout

internal class ChoiceSheetBuilder(
    private val actions: List<MainActivity.SheetAction>,
    private val mainActivity: MainActivity,
    private val rowGap: Int
) : (LinearLayout, FrameLayout) -> Unit {
    override fun invoke(sheet: LinearLayout, overlay: FrameLayout) {
        // The first row gets a top margin of 4, and every later row gets rowGap.
        actions.forEachIndexed { index, action ->
            sheet.addView(mainActivity.sheetActionRow(action, overlay).also { row ->
                mainActivity.topMargin(row, if (index == 0) 4 else rowGap)
            })
        }
    }
}
