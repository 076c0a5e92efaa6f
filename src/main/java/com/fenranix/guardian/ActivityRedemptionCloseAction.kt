/*
 * Closes the redemption sheet first, then opens WeChat customer service.
 */
package com.fenranix.guardian

import android.widget.FrameLayout

internal class ActivityRedemptionCloseAction(
    private val activity: MainActivity,
    private val overlay: FrameLayout
) : () -> Unit {
    override fun invoke() {
        activity.dismissSheet(overlay)
        activity.openWechatCustomerService()
    }
}
