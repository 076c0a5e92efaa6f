package com.fenranix.guardian

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Runs on every global layout pass until it is removed, so liftSheetAboveKeyboard may see the same
 * captured rect and current lift again.
 */
class SheetKeyboardLayoutListener(private val root: FrameLayout,
    private val overlay: FrameLayout,
    private val rect: Rect,
    private val currentLift: IntArray,
    private val activity: MainActivity,
    private val minKeyboardHeight: Int,
    private val params: FrameLayout.LayoutParams,
    private val container: LinearLayout) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() = MainActivity.liftSheetAboveKeyboard(root, overlay, rect, currentLift, activity, minKeyboardHeight, params, container)
}
