package com.fenranix.guardian

import org.json.JSONObject

/**
 * Runnable that forwards four texts, then the JSON object, then a fifth text to
 * MainActivity.lambda217Run.
 */
class MainActivityLambda217(private val activity: MainActivity,
    private val text1: String?,
    private val text2: String?,
    private val text3: String?,
    private val text4: String?,
    private val json: JSONObject,
    private val text5: String?) : Runnable {
    override fun run() = MainActivity.lambda217Run(activity, text1, text2, text3, text4, json, text5)
}
