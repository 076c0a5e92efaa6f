package com.fenranix.guardian

import org.json.JSONObject

/**
 * Runnable that passes the label, ok flag, error texts, action and answer to
 * MainActivity.showCommandResult, with the result callback last.
 */
class CommandResultRunnable(private val activity: MainActivity,
    private val label: String?,
    private val ok: Boolean,
    private val error: String?,
    private val failure: String?,
    private val action: String?,
    private val json: JSONObject,
    private val onResult: (Boolean) -> Unit) : Runnable {
    override fun run() = MainActivity.showCommandResult(activity, label, ok, error, failure, action, json, onResult)
}
