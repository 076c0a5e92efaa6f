package com.fenranix.guardian

import org.json.JSONObject

/**
 * Runnable that forwards the token, message, error and key, then the saved value, then the action
 * to MainActivity.applyChildSettingResult.
 */
class ChildSettingResultRunnable(private val activity: MainActivity,
    private val token: String?,
    private val message: String?,
    private val error: String?,
    private val key: String?,
    private val value: JSONObject,
    private val action: String?) : Runnable {
    override fun run() = MainActivity.applyChildSettingResult(activity, token, message, error, key, value, action)
}
