package com.fenranix.guardian

import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Runnable that forwards both refs, the phone and the known flag to MainActivity.updatePhoneSummary.
 */
class PhoneSummaryUpdater(private val securityOverlay: Ref.ObjectRef<FrameLayout?>,
    private val phone: String?,
    private val known: Boolean,
    private val activity: MainActivity,
    private val phoneSummaryView: Ref.ObjectRef<TextView?>) : Runnable {
    override fun run() = MainActivity.updatePhoneSummary(securityOverlay, phone, known, activity, phoneSummaryView)
}
