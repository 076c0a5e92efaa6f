/*
 * Callable that asks the given VipActivity to create a "wechat" payment order when invoked.
 */
package com.fenranix.guardian

class WechatPaymentAction(private val activity: VipActivity) : () -> Unit {
    override fun invoke() {
        activity.createPaymentOrder("wechat")
    }
}
