package com.fenranix.guardian

import org.json.JSONObject

/**
 * Runnable that carries the request time, token, answer, error and callback into
 * MainActivity.applyChildStatus.
 */
class ChildStatusResultRunnable(private val activity: MainActivity,
    private val requestedAt: Long,
    private val token: String?,
    private val json: JSONObject,
    private val error: String?,
    private val then: () -> Unit) : Runnable {
    override fun run() = MainActivity.applyChildStatus(activity, requestedAt, token, json, error, then)
}
