package com.fenranix.guardian

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Runs on every global layout pass until it is removed, so lambda168GlobalLayout may see the same
 * captured rect and offsets again.
 */
class MainActivityLambda168(private val anchor: FrameLayout,
    private val overlay: FrameLayout,
    private val rect: Rect,
    private val offsets: IntArray,
    private val activity: MainActivity,
    private val offset: Int,
    private val params: FrameLayout.LayoutParams,
    private val container: LinearLayout) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() = MainActivity.lambda168GlobalLayout(anchor, overlay, rect, offsets, activity, offset, params, container)
}
