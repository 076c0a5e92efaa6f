package com.fenranix.guardian

import kotlin.jvm.functions.Function0

/**
 * Grid action that opens the fence settings screen.
 */
internal class MainActivityGuardFeatureGrid1Features10(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.openFenceSettings()
    }
}
