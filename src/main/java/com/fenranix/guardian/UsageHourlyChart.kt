/*
 * Draws a 24-bar chart where each bar's height is its hour's value relative to the largest hour.
 * setData normalises any input to exactly 24 entries and requests a redraw. onDraw lays out four
 * horizontal guides, then one rounded bar per hour, coloured by time-of-day band. It then adds
 * hour labels along the bottom. onMeasure uses the full width and asks for 150 dp of height.
 */
package com.fenranix.guardian

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** 24 小时条形图（按小时的时段分布）。 */
class UsageHourlyChart(context: Context) : View(context) {

    private var values: List<Long> = List(24) { 0L }

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF64748B.toInt()
        textAlign = Paint.Align.CENTER
    }
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE2E8F0.toInt()
        strokeWidth = 1f
    }

    fun setData(hourly: List<Long>) {
        // A list of 20 values gets four zeros appended, and a list of 30 keeps only the first 24,
        // so hour indexes always run 0–23.
        values = if (hourly.size >= 24) hourly.take(24) else hourly + List(24 - hourly.size) { 0L }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desired = (150 * resources.displayMetrics.density).toInt()
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = View.resolveSize(desired, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paddingX = 14f * resources.displayMetrics.density
        val paddingTop = 12f * resources.displayMetrics.density
        val paddingBottom = 24f * resources.displayMetrics.density
        val chartHeight = height - paddingBottom - paddingTop
        // Each hour gets an equal slot, and the bar fills 58% of it, centred; at 1000 px wide and
        // density 2, the slot is 39.3 px and the bar 22.8 px.
        val barWidth = (width - paddingX * 2) / 24f * 0.58f
        val slot = (width - paddingX * 2) / 24f
        // The maximum is floored at 1, so an all-zero day avoids dividing by zero and every ratio
        // is 0.
        val maxVal = values.maxOrNull()?.coerceAtLeast(1L) ?: 1L

        // The four guides sit at 0, 1/3, 2/3 and the full chart height.
        repeat(4) { i ->
            val y = paddingTop + chartHeight * i / 3f
            canvas.drawLine(paddingX, y, width - paddingX, y, guidePaint)
        }

        values.forEachIndexed { hour, v ->
            val ratio = v.toFloat() / maxVal.toFloat()
            // Bars are at least 3 dp tall, so hours with no usage still show a visible stub.
            val barH = (chartHeight * ratio).coerceAtLeast(3f * resources.displayMetrics.density)
            val left = paddingX + slot * hour + (slot - barWidth) / 2f
            val top = paddingTop + chartHeight - barH
            // The hour bands are 6–11, 12–17 and 18–22, and everything else (23 and 0–5) falls
            // into the last colour.
            barPaint.color = when (hour) {
                in 6..11 -> 0xFF246BFE.toInt()
                in 12..17 -> 0xFF00A886.toInt()
                in 18..22 -> 0xFF6B4EFF.toInt()
                else -> 0xFFE08A18.toInt()
            }
            // A corner radius of half the bar width fully rounds the bar's ends.
            canvas.drawRoundRect(
                left,
                top,
                left + barWidth,
                paddingTop + chartHeight,
                barWidth / 2f,
                barWidth / 2f,
                barPaint,
            )
        }

        labelPaint.textSize = 10f * resources.displayMetrics.scaledDensity
        // Only five hours are labelled, each centred under its slot, to keep the text from
        // overlapping.
        listOf(0, 6, 12, 18, 23).forEach { h ->
            val x = paddingX + slot * h + slot / 2f
            canvas.drawText("${h}时", x, height - 6f * resources.displayMetrics.density, labelPaint)
        }
    }
}
