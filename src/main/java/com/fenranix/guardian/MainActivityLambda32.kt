package com.fenranix.guardian

import kotlin.jvm.functions.Function1
import org.json.JSONObject

/**
 * Runnable that passes the texts, flag and JSON to MainActivity.lambda32Run, with the Function1
 * callback last.
 */
class MainActivityLambda32(private val activity: MainActivity,
    private val text1: String?,
    private val flag: Boolean,
    private val text2: String?,
    private val text3: String?,
    private val text4: String?,
    private val json: JSONObject,
    private val callback: Function1<*, *>) : Runnable {
    override fun run() = MainActivity.lambda32Run(activity, text1, flag, text2, text3, text4, json, callback)
}
