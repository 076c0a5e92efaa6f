/*
 * Callable that asks the given VipActivity to create an "alipay" payment order when invoked.
 */
package com.fenranix.guardian

class AlipayPaymentAction(private val activity: VipActivity) : () -> Unit {
    override fun invoke() {
        activity.createPaymentOrder("alipay")
    }
}
