/*
 * Runnable that captures a server response together with the phone-change screen state and, when
 * run, hands all of it unchanged to PhoneChangeStep.runStep.
 */
package com.fenranix.guardian

import android.widget.FrameLayout
import android.widget.LinearLayout

import org.json.JSONObject

class PhoneChangeRunnable(
    private val response: JSONObject,
    private val activity: MainActivity,
    private val phone: String,
    private val overlay: FrameLayout,
    private val requirePhoneBinding: Boolean,
    private val layout: LinearLayout
) : Runnable {
        override fun run() {
            PhoneChangeStep.runStep(response, activity, phone, overlay, requirePhoneBinding, layout)
        }
    }
