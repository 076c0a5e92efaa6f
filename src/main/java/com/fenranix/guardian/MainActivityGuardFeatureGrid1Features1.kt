package com.fenranix.guardian

import kotlin.jvm.functions.Function0

/**
 * Grid action that opens the temporary unlock dialog.
 */
internal class MainActivityGuardFeatureGrid1Features1(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.showTemporaryUnlockDialog()
    }
}
