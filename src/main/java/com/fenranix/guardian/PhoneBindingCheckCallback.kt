/*
 * Receives whether the bound phone could be confirmed, then either re-enables the send button with
 * a message or fires the stored SMS request.
 */
package com.fenranix.guardian

import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class PhoneBindingCheckCallback(
    private val sendPhone: Ref.ObjectRef<TextView?>,
    private val activity: MainActivity,
    private val phone: String,
    private val sendRequest: () -> Unit
) : (Boolean) -> Unit {
        override fun invoke(known: Boolean) {
            // Each rejection path re-enables the button that PhoneChangeSubmitAction disabled
            // before starting the check, so the user can try again.
            if (!known) {
                sendPhone.element!!.isEnabled = true
                activity.mark("\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u5f53\u524d\u7ed1\u5b9a\u624b\u673a\u53f7\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            } else if (activity.isSameBoundPhone(phone)) {
                sendPhone.element!!.isEnabled = true
                activity.mark("\u65b0\u624b\u673a\u53f7\u4e0d\u80fd\u4e0e\u5f53\u524d\u7ed1\u5b9a\u624b\u673a\u53f7\u76f8\u540c")
            } else {
                sendRequest()
            }
        }
    }
