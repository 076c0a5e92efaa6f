/*
 * Re-renders the app store restriction switch and status text by reading the current setting from
 * the activity and handing it, with the shared boolean ref, to the activity's static render
 * helper.
 */
package com.fenranix.guardian

import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref

internal class AppStoreRestrictionRenderAction(
    private val activity: MainActivity,
    private val binding: Ref.BooleanRef,
    private val toggle: SwitchCompat,
    private val statusText: TextView,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        MainActivity.appStoreRestrictionControlRender(binding, toggle, statusText, activity.appStoreRestrictionEnabled())
    }
}
