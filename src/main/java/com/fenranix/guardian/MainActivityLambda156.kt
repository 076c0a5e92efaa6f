package com.fenranix.guardian

import kotlin.jvm.functions.Function0
import org.json.JSONObject

/**
 * Runnable that carries the time value, texts, JSON payload and callback into
 * MainActivity.lambda156Run.
 */
class MainActivityLambda156(private val activity: MainActivity,
    private val time: Long,
    private val text: String?,
    private val json: JSONObject,
    private val text2: String?,
    private val callback: Function0<*>) : Runnable {
    override fun run() = MainActivity.lambda156Run(activity, time, text, json, text2, callback)
}
