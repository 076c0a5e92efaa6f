package com.fenranix.guardian

import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

internal class MainActivityAppStoreRestrictionControl11(
    private val activity: MainActivity,
    private val binding: Ref.BooleanRef,
    private val toggle: SwitchCompat,
    private val statusText: TextView,
) : Function1<Boolean, Unit> {
    /**
     * The enabled argument is not used; rendering always reads the current state from
     * appStoreRestrictionEnabled().
     */
    override fun invoke(enabled: Boolean) {
        MainActivity.appStoreRestrictionControlRender(binding, toggle, statusText, activity.appStoreRestrictionEnabled())
    }
}
