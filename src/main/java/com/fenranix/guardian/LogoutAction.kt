/*
 * Callback that logs the current account out, passing a fixed notice message.
 */
package com.fenranix.guardian

internal class LogoutAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.logoutAccount("\u5df2\u9000\u51fa\u5f53\u524d\u8d26\u53f7")
    }
}
