/*
 * Draws a row of equal-width chips into radiusRow, one per entry in radiusValues, and highlights
 * the chip whose value equals selectedRadius.element. A click stores that chip's value in the
 * shared IntRef and calls the function in renderRadius, which must be set beforehand, so the row
 * redraws with the new highlight.
 */
package com.fenranix.guardian

import android.widget.TextView
import kotlin.jvm.internal.Ref

class RadiusRowRenderer constructor(
    private val radiusRow: android.widget.LinearLayout,
    private val radiusValues: IntArray,
    private val selectedRadius: Ref.IntRef,
    private val activity: com.fenranix.guardian.MainActivity,
    private val renderRadius: Ref.ObjectRef<() -> Unit>
) : Function0<Unit> {

    // Rebuilds one chip per radius value, highlighting the selected one
    override fun invoke() {
        radiusRow.removeAllViews()
        for (i in radiusValues.indices) {
            val radius = radiusValues[i]
            val selected = radius == selectedRadius.element
            // Any value of 1000 or more gets the same fixed label; smaller values show the number
            // plus a unit suffix, so 500 becomes "500" followed by the suffix.
            val chip: TextView = activity.text(
                if (radius >= 1000) {
                    "1\u516c\u91cc"
                } else {
                    "${radius}\u7c73"
                }, 12, (if (selected) {
                    -1
                } else {
                    -7434605
                }), android.graphics.Typeface.BOLD
            )
            chip.setGravity(android.view.Gravity.CENTER)
            chip.setBackground(
                activity.roundedStroke(
                    (if (selected) {
                        -27392
                    } else {
                        -723207
                    }), activity.getDp(12), (if (selected) {
                        -27392
                    } else {
                        -1710614
                    }), activity.getDp(1)
                )
            )
            // Zero width with weight 1 splits the row evenly among the chips, at a fixed height of
            // 40dp.
            val params = android.widget.LinearLayout.LayoutParams(0, activity.getDp(40), 1f)
            // The gap goes only before the second and later chips.
            if (i > 0) {
                params.leftMargin = activity.getDp(5)
            }
            chip.setLayoutParams(params)
            chip.setOnClickListener {
                selectedRadius.element = radius
                (renderRadius.element ?: throw UninitializedPropertyAccessException("renderRadius"))()
            }
            activity.pressScale(chip)
            radiusRow.addView(chip)
        }
    }
}
