/*
 * Draws a ring chart: a grey full-circle track, then one coloured arc per segment, sized by the
 * segment's share of the total, with a title and subtitle in the centre. setData keeps only
 * positive segments, stores the centre text and requests a redraw. onDraw recomputes all geometry
 * from the current size on every pass. onMeasure fills the available width and asks for 260 dp of
 * height.
 */
package com.fenranix.guardian

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

/** 环形分类图（按前台使用时长占比）。 */
class UsageDonutChart(context: Context) : View(context) {

    /**
     * valueMs sets the arc's share of the ring, and color is used to stroke that arc.
     */
    data class Segment(val label: String, val valueMs: Long, val color: Int)

    private var segments: List<Segment> = emptyList()
    private var centerTitle: String = "0分钟"
    private var centerSubtitle: String = "前台使用"

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF172033.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val subTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF64748B.toInt()
        textAlign = Paint.Align.CENTER
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFE8EEF6.toInt()
    }

    fun setData(values: List<Segment>, title: String, subtitle: String) {
        // Segments of zero or less are dropped, so they neither draw an arc nor lower the total.
        segments = values.filter { it.valueMs > 0 }
        centerTitle = title
        centerSubtitle = subtitle
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desired = (260 * resources.displayMetrics.density).toInt()
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // resolveSize keeps the 260 dp target unless the parent gives an exact height or an
        // at-most limit below it.
        val h = View.resolveSize(desired, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // With a 1000×700 px view, the diameter is 546 px and the stroke is 60 px; the 18 px floor
        // only applies on small views.
        val diameter = min(width, height) * 0.78f
        val stroke = (diameter * 0.11f).coerceAtLeast(18f)
        val rect = RectF(
            cx - diameter / 2f,
            cy - diameter / 2f,
            cx + diameter / 2f,
            cy + diameter / 2f,
        )
        trackPaint.strokeWidth = stroke
        canvas.drawArc(rect, 0f, 360f, false, trackPaint)

        // The total is floored at 1 to avoid dividing by zero when no segments remain, in which
        // case only the track is drawn.
        val total = segments.sumOf { it.valueMs }.coerceAtLeast(1L)
        // -90° starts at twelve o'clock and sweeps clockwise; values of 30 and 10 minutes give
        // arcs of 270° and 90°.
        var start = -90f
        strokePaint.strokeWidth = stroke
        segments.forEach { seg ->
            val sweep = seg.valueMs.toFloat() / total * 360f
            strokePaint.color = seg.color
            canvas.drawArc(rect, start, sweep, false, strokePaint)
            start += sweep
        }

        textPaint.textSize = 25f * resources.displayMetrics.scaledDensity
        subTextPaint.textSize = 13f * resources.displayMetrics.scaledDensity
        // The title baseline sits 4 px above the centre and the subtitle 24 sp below it, so the
        // two lines frame the midpoint.
        canvas.drawText(centerTitle, width / 2f, height / 2f - 4f, textPaint)
        canvas.drawText(centerSubtitle, width / 2f, height / 2f + 24f * resources.displayMetrics.scaledDensity, subTextPaint)
    }
}
