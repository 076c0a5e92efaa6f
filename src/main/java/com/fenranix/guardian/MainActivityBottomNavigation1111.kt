package com.fenranix.guardian

import kotlin.jvm.functions.Function0

internal class MainActivityBottomNavigation1111(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        // Set before both redraw calls so that they use tab 1.
        activity.selectedTab = 1
        activity.renderCurrentTab()
        activity.updateBottomNavigation()
    }
}
