/*
 * Removes a keyboard global-layout listener from a host view's observer when the watched view
 * leaves the window; attach events are ignored.
 */
package com.fenranix.guardian

import android.view.View
import android.view.ViewTreeObserver

import kotlin.jvm.internal.Ref

class BottomSheetKeyboardListenerDetacher(
    private val listenerHost: android.widget.FrameLayout,
    private val keyboardLayoutListener: Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener?>
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
    }

    override fun onViewDetachedFromWindow(view: View) {
        // Removal happens only while the observer is alive, and if the listener reference is still
        // null at that point, detaching throws UninitializedPropertyAccessException.
        if (listenerHost.viewTreeObserver.isAlive) {
            listenerHost.viewTreeObserver.removeOnGlobalLayoutListener(
                keyboardLayoutListener.element
                    ?: throw UninitializedPropertyAccessException("lateinit property keyboardLayoutListener has not been initialized")
            )
        }
    }
}
