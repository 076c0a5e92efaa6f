package com.fenranix.guardian

import android.view.View
import android.widget.FrameLayout

/**
 * Click listener that passes the overlay, the child's token and name and the current flag to
 * MainActivity.childSwitcherRowClick.
 */
class ChildSwitcherRowClickListener(private val activity: MainActivity,
    private val overlay: FrameLayout,
    private val token: String?,
    private val name: String?,
    private val current: Boolean) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.childSwitcherRowClick(activity, overlay, token, name, current, view)
}
