/*
 * Selects tab 1, then redraws the tab content and bottom navigation to match.
 */
package com.fenranix.guardian

internal class ShowCommunityTabAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.selectedTab = 1
        activity.renderCurrentTab()
        activity.updateBottomNavigation()
    }
}
