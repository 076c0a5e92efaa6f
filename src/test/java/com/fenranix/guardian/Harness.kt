package com.fenranix.guardian

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Shared test steps: the server stand-in's state, the app's start and the screen's texts. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = context.getSharedPreferences("parent_guardian", Context.MODE_PRIVATE)

    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun resetServer() {
        server("/dev/reset")
    }

    /**
     * Takes this test's screens down and lets their requests in flight land, so that nothing of
     * this test reaches the next one (a late answer to a reset account would sign that one out).
     */
    @After
    fun closeScreens() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        Thread.sleep(300)
        idle(1300)
    }

    /** Calls the stand-in directly (the test's own HTTPS client, not the app's). */
    fun server(path: String, body: JSONObject = JSONObject(), get: Boolean = false): JSONObject {
        val conn = URL("https://guardian.example$path").openConnection() as HttpURLConnection
        conn.requestMethod = if (get) "GET" else "POST"
        if (!get) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }

    fun smsCodes(phone: String) = server("/dev/sms?phone=$phone", get = true).getJSONArray("messages")

    fun lastSmsCode(phone: String): String = smsCodes(phone).let { it.getJSONObject(it.length() - 1).getString("code") }

    fun commands(token: String) = server("/api/child/commands?token=$token", get = true).getJSONArray("commands")

    fun childState(token: String) = server("/api/parent/status", JSONObject().put("parent_token", token))

    /** A child on the child's side: its pair code and token. */
    fun newChild(name: String): JSONObject = server("/api/child/pair-code", JSONObject().put("name", name))

    fun report(token: String, data: JSONObject) = server("/api/child/report", data.put("token", token))

    /** Registers an account at the stand-in and keeps it in the prefs as AuthActivity.saveAccount does. */
    fun signedIn(username: String = "13600000009", password: String = "secret1"): JSONObject {
        val json = server("/api/parent/auth/register", JSONObject().put("username", username).put("password", password))
        val user = json.getJSONObject("user")
        prefs.edit()
            .putString("account_token", json.getString("account_token"))
            .putString("account_name", user.optString("display_name"))
            .putString("account_phone", user.optString("masked_phone_number"))
            .putString("membership_status", json.getJSONObject("membership").toString())
            .putString("referral_status", json.getJSONObject("referral").toString())
            .commit()
        return json
    }

    /** Pairs a new child to the account through the stand-in and selects it, as the pair dialog ends. */
    fun pairedChild(accountToken: String, name: String): String {
        val code = newChild(name).getString("code")
        val child = server("/api/parent/pair", JSONObject().put("account_token", accountToken).put("code", code).put("remark", ""))
            .getJSONObject("child")
        val bindings = org.json.JSONArray(prefs.getString("child_bindings", "[]")).put(child)
        prefs.edit().putString("child_bindings", bindings.toString()).putString("current_parent_token", child.getString("token")).commit()
        return child.getString("token")
    }

    /** Starts the app from its launcher activity and returns MainActivity once the splash has passed. */
    fun startApp(): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(1500)
        val intent = shadowOf(splash.get()).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        started += main
        idle()
        // A signed-in start syncs the child list; let it land so that it does not race the test.
        if (!prefs.getString("account_token", null).isNullOrBlank()) waitUntil("children sync") { ShadowToast.showedToast("已刷新孩子列表") }
        return main
    }

    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) else shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the sign-in screen's config answer land first: applying it re-renders the form and clears the status line. */
    fun settleAuthConfig() {
        Thread.sleep(300)
        waitUntil("config") { server("/dev/sms?phone=0", get = true).optBoolean("ok") }
        repeat(10) { Thread.sleep(30); idle() }
    }

    /** Runs the main looper until the condition holds; background threads post their answers there. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(15)
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun waitForToast(text: String) = waitUntil("toast $text") { toast() == text }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenTexts(activity: Activity) = texts(activity.window.decorView)

    /** The shown view whose text is exactly this (the last one: overlays are added last). */
    fun find(root: View, text: String): TextView? {
        var found: TextView? = null
        fun walk(view: View) {
            if (view is TextView && view.text.toString() == text && view.isShown) found = view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return found
    }

    /** Clicks the shown view with this text; settle = false leaves the answers posted meanwhile unrun. */
    fun click(activity: Activity, text: String, settle: Boolean = true) {
        val view = find(activity.window.decorView, text) ?: throw AssertionError("no view '$text' in ${screenTexts(activity)}")
        // Rows take the click on the row itself.
        var target: View = view
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        target.performClick()
        if (settle) idle()
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The screen's first switch (the 守护 tab has one: the app-store restriction). */
    fun switch(activity: Activity): SwitchCompat {
        fun walk(view: View): SwitchCompat? = view as? SwitchCompat ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(activity.window.decorView)!!
    }
}

/** Types into the shown EditText with this hint. */
fun Harness.type(activity: Activity, hint: String, value: String) {
    fun walk(view: View): android.widget.EditText? = when {
        view is android.widget.EditText && view.hint?.toString() == hint && view.isShown -> view
        view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { walk(view.getChildAt(it)) }
        else -> null
    }
    (walk(activity.window.decorView) ?: throw AssertionError("no input '$hint'")).setText(value)
}

fun inputIn(view: View): android.widget.EditText? = when (view) {
    is android.widget.EditText -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { inputIn(view.getChildAt(it)) }
    else -> null
}

/** The characters of the newest picture check, as the stand-in's log shows them. */
fun lastCaptchaCode(): String = java.io.File(System.getProperty("guardian.server.dir"), "server.log").readLines()
    .last { it.startsWith("captcha ") }.substringAfterLast(": ").trim()
