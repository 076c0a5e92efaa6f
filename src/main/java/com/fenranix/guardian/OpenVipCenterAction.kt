/*
 * Opens the VIP center, or starts sign-in instead when the account token is null or blank.
 */
package com.fenranix.guardian

internal class OpenVipCenterAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (activity.accountToken.isNullOrBlank()) {
            activity.startAuth()
        } else {
            activity.openVipCenter()
        }
    }
}
