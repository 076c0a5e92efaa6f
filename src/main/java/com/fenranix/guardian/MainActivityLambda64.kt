package com.fenranix.guardian

import org.json.JSONObject

/**
 * Runnable that forwards the flag, texts and JSON, in constructor order, to
 * MainActivity.lambda64Run.
 */
class MainActivityLambda64(private val activity: MainActivity,
    private val flag: Boolean,
    private val text1: String?,
    private val json: JSONObject,
    private val text2: String?,
    private val text3: String?,
    private val text4: String?) : Runnable {
    override fun run() = MainActivity.lambda64Run(activity, flag, text1, json, text2, text3, text4)
}
