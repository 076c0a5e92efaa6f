package com.fenranix.guardian

import android.view.View

/**
 * Click listener that passes the three flags and the permission key to MainActivity.permissionRowClick.
 */
class PermissionRowClickListener(private val enabled: Boolean,
    private val activity: MainActivity,
    private val location: Boolean,
    private val hasBackgroundLocation: Boolean,
    private val key: String?) : View.OnClickListener {
    override fun onClick(view: View) = activity.permissionRowClick(enabled, location, hasBackgroundLocation, key.orEmpty())
}
