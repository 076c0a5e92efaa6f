package com.fenranix.guardian

import kotlin.jvm.functions.Function0

internal class MainActivityCommunityMemberGateCard141(
    private val activity: MainActivity,
) : Function0<Unit> {
    /**
     * Action that opens the community publish sheet when invoked.
     */
    override fun invoke() {
        activity.openCommunityPublishSheet()
    }
}
