package com.fenranix.guardian

import kotlin.jvm.functions.Function0

internal class MainActivityCommunityMemberGateCard143(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        // A null or blank token sends the user to sign-in instead of the VIP center.
        if (activity.accountToken.isNullOrBlank()) {
            activity.startAuth()
        } else {
            activity.openVipCenter()
        }
    }
}
