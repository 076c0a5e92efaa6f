package com.fenranix.guardian

import org.json.JSONObject

/**
 * Runnable that forwards the ok flag, child token, child, child name and error texts, in constructor
 * order, to MainActivity.applyPairResult.
 */
class PairResultRunnable(private val activity: MainActivity,
    private val ok: Boolean,
    private val token: String?,
    private val child: JSONObject,
    private val childName: String?,
    private val error: String?,
    private val failure: String?) : Runnable {
    override fun run() = MainActivity.applyPairResult(activity, ok, token, child, childName, error, failure)
}
