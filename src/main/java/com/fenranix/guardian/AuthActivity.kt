/*
 * Builds a parent sign-in screen entirely in code and runs three flows against GuardianApi:
 * password login, registration (phone-verified with an SMS code when enabled) and SMS code login.
 * Two flags, registerMode and smsMode, select the flow. renderMode turns them into titles, field
 * visibility, keyboard actions and tab highlighting, and submit reads the same flags to choose its
 * validation and API call. A config request at startup can switch phone verification off, which
 * hides the SMS tab and forces the password flows. Network work runs on plain threads and posts
 * results to the main thread; a successful sign-in stores the account in preferences and finishes
 * the activity.
 */
package com.fenranix.guardian

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * No XML layout is used: buildUi creates every view and stores it in the lateinit fields below, so
 * it must run before renderMode or any listener touches them.
 */
class AuthActivity : Activity() {
    /**
     * Opened lazily on first use; saveAccount is the only writer in this class.
     */
    private val prefs by lazy { getSharedPreferences("parent_guardian", Context.MODE_PRIVATE) }

    private lateinit var loginTab: TextView
    private lateinit var registerTab: TextView
    private lateinit var smsTab: TextView
    private lateinit var modeTitle: TextView
    private lateinit var modeSubtitle: TextView
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var confirmInput: EditText
    private lateinit var smsCodeInput: EditText
    private lateinit var smsSendButton: TextView
    private lateinit var statusText: TextView
    private lateinit var primaryButton: TextView
    private lateinit var rootFrame: FrameLayout
    /**
     * Together with smsMode this encodes the three tabs. Both false means password login,
     * registerMode alone means registration, and smsMode true means SMS login, because every
     * when-branch tests smsMode first.
     */
    private var registerMode = false
    /**
     * The screen opens on the SMS login tab until the config answer possibly turns it off.
     */
    private var smsMode = true
    /**
     * Main-looper handler used for the config result and the countdown ticks, which lets onDestroy
     * cancel them together.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Seconds left before the send button re-enables; startSmsCountdown decrements it once per
     * tick.
     */
    private var smsCountdown = 0
    /**
     * Assumed true until the config request answers, and it stays true when that request fails or
     * omits the field.
     */
    private var phoneVerificationEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Palette.background
        window.navigationBarColor = Palette.background
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Order matters: buildUi fills the view fields, renderMode writes into them, and only then
        // may the config callback call renderMode and toggle smsTab.
        setContentView(buildUi())
        renderMode()
        loadPhoneVerificationSetting()
    }

    private fun loadPhoneVerificationSetting() {
        Thread {
            // runCatching covers both the network call and JSON parsing, so any exception, like a
            // missing key, yields true and leaves phone verification on.
            val enabled = runCatching {
                val json = JSONObject(httpPost("https://app.example/api/parent/auth/config"))
                json.optBoolean("phone_verification_enabled", true)
            }.getOrDefault(true)
            // The result is applied on the main thread because it changes views.
            mainHandler.post {
                phoneVerificationEnabled = enabled
                // If verification is turned off while the SMS tab is active, the screen drops to
                // password login. On the register tab registerMode is kept and renderMode hides
                // the SMS fields.
                if (!enabled && smsMode) {
                    smsMode = false
                    registerMode = false
                }
                smsTab.visibility = if (enabled) View.VISIBLE else View.GONE
                renderMode()
            }
        }.start()
    }

    /**
     * Sends a POST with no body and returns the whole response body as text. The 8-second connect
     * and read timeouts bound how long the config thread can hang, and an error status makes
     * inputStream throw, which the caller turns into the default.
     */
    private fun httpPost(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Removes pending countdown ticks and any config result not yet run, so those callbacks never
     * touch views after destruction.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Root frame holding a scroll view, which holds one vertical column: the brand header, then
     * the auth card.
     */
    private fun buildUi(): View {
        rootFrame = FrameLayout(this).apply {
            setBackgroundColor(Palette.background)
        }

        val scroll = ScrollView(this).apply {
            setBackgroundColor(Palette.background)
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(28), dp(22), dp(24))
        }

        content.addView(brandHeader())

        content.addView(authCard().apply { topMargin(18) })

        scroll.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rootFrame.addView(scroll, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        return rootFrame
    }

    /**
     * Gradient banner with a bold title and a wrapped subtitle.
     */
    private fun brandHeader(): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = gradientRounded(Palette.primary, Palette.primaryDark, dp(20))
            setPadding(dp(20), dp(22), dp(20), dp(22))

            addView(text("晴川家长守护助手", 32, Color.WHITE, Typeface.BOLD))
            addView(text("登录后同步孩子设备，绑定和解绑都会保存到服务器。", 14, 0xDDEAF1FF.toInt(), Typeface.NORMAL).apply {
                setLineSpacing(dp(3).toFloat(), 1f)
                topMargin(8)
            })
        }
    }

    /**
     * Creates every form view once and stores it in its field. Visibility is left to renderMode,
     * which shows or hides these same views per mode. Keyboard listeners are wired last, after all
     * the fields exist.
     */
    private fun authCard(): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedStroke(Palette.surface, dp(18), Palette.line, dp(1))
            setPadding(dp(18), dp(18), dp(18), dp(18))

            addView(segmentTabs())

            // Title and subtitle start empty; renderMode fills them in.
            modeTitle = text("", 22, Palette.textPrimary, Typeface.BOLD).apply { topMargin(18) }
            modeSubtitle = text("", 14, Palette.textSecondary, Typeface.NORMAL).apply {
                topMargin(6)
                setLineSpacing(dp(3).toFloat(), 1f)
            }

            usernameInput = editText("手机号或账号").apply { topMargin(18) }
            passwordInput = editText("密码").apply {
                topMargin(10)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            confirmInput = editText("再次输入密码").apply {
                topMargin(10)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            smsCodeInput = editText("短信验证码").apply {
                topMargin(10)
                inputType = InputType.TYPE_CLASS_NUMBER
                // Caps input at six characters, the length SMS_CODE_REGEX requires.
                filters = arrayOf(InputFilter.LengthFilter(6))
            }
            // Built as a filled button, then restyled as an outlined one with primary-colored
            // text.
            smsSendButton = actionButton("发送验证码", Color.WHITE) {
                sendSmsCode()
            }.apply {
                setTextColor(Palette.primary)
                background = roundedStroke(Color.WHITE, dp(12), Palette.primary, dp(1))
                topMargin(10)
            }
            // The label stays empty until renderMode or setLoading sets it.
            primaryButton = actionButton("", Palette.primary) {
                submit()
            }.apply { topMargin(16) }
            statusText = text("", 13, Palette.textSecondary, Typeface.NORMAL).apply {
                gravity = Gravity.CENTER
                topMargin(10)
                setLineSpacing(dp(3).toFloat(), 1f)
            }

            addView(modeTitle)
            addView(modeSubtitle)
            addView(usernameInput)
            addView(passwordInput)
            addView(confirmInput)
            addView(smsCodeInput)
            addView(smsSendButton)
            addView(primaryButton)
            addView(statusText)

            wireKeyboardActions()
        }
    }

    /**
     * Each tab handler does nothing when its mode is already active, which avoids rerunning
     * renderMode, since that clears the status text and replays the field animation.
     */
    private fun segmentTabs(): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(Palette.background, dp(14))
            setPadding(dp(4), dp(4), dp(4), dp(4))
            loginTab = segmentTab("登录") {
                // Login is already active only when both flags are false.
                if (registerMode || smsMode) {
                    smsMode = false
                    registerMode = false
                    renderMode()
                }
            }
            registerTab = segmentTab("注册") {
                // Acts from login, and also from SMS mode, because SMS mode takes precedence over
                // registerMode.
                if (!registerMode || smsMode) {
                    smsMode = false
                    registerMode = true
                    renderMode()
                }
            }
            smsTab = segmentTab("验证码登录") {
                // Clicks are ignored once verification is off, even if a click arrives before the
                // tab is hidden.
                if (!phoneVerificationEnabled) return@segmentTab
                if (!smsMode) {
                    smsMode = true
                    registerMode = false
                    renderMode()
                }
            }
            addView(loginTab)
            addView(registerTab)
            addView(smsTab)
        }
    }

    /**
     * Zero width with weight 1 makes the three tabs split the row equally.
     */
    private fun segmentTab(label: String, action: () -> Unit): TextView {
        return text(label, 15, Palette.textSecondary, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            minHeight = dp(42)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setOnClickListener { action() }
            pressScale(this)
        }
    }

    /**
     * The single place that maps the two flags onto the form. It also clears the status and
     * replays the entry animation.
     */
    private fun renderMode() {
        // Repeats the config callback's rule, so no path into this method can show SMS login while
        // verification is off.
        if (!phoneVerificationEnabled && smsMode) {
            smsMode = false
        }
        modeTitle.text = when {
            smsMode -> "手机号登录"
            registerMode -> "创建家长账号"
            else -> "家长登录"
        }
        modeSubtitle.text = when {
            smsMode -> "输入手机号并获取验证码，首次验证会自动创建家长账号。"
            registerMode -> "创建账号后，就可以把多个孩子设备绑定到同一个账号下。"
            else -> "输入家长账号，继续管理孩子设备。"
        }
        // A phone-number hint appears for SMS login and for phone-verified registration; every
        // other case asks for an account name.
        usernameInput.hint = when {
            smsMode -> "手机号（大陆手机号）"
            registerMode && phoneVerificationEnabled -> "手机号（大陆手机号）"
            else -> "账号"
        }

        // Resulting layouts: SMS login shows only the name field, code field and send button;
        // phone-verified registration shows name, password, confirm, code and send; plain
        // registration shows name, password and confirm; login shows name and password.
        passwordInput.visibility = if (smsMode) View.GONE else View.VISIBLE
        confirmInput.visibility = if (registerMode && !smsMode) View.VISIBLE else View.GONE
        val smsFieldsVisible = smsMode || (registerMode && phoneVerificationEnabled)
        smsCodeInput.visibility = if (smsFieldsVisible) View.VISIBLE else View.GONE
        smsSendButton.visibility = if (smsFieldsVisible) View.VISIBLE else View.GONE
        // While registering, Next on the password moves on to the confirm field; in the other
        // modes Done submits straight away.
        passwordInput.imeOptions = if (registerMode) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        // When the code field is visible, Next on the confirm field leads to it; otherwise Done
        // submits.
        confirmInput.imeOptions = if (smsFieldsVisible) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        primaryButton.text = when {
            smsMode -> "验证码登录"
            registerMode -> "注册并登录"
            else -> "登录"
        }
        updateSegmentTabs()
        statusText.text = ""
        animateCardFields()
    }

    /**
     * The listeners read the flags when an event fires, so they follow later mode changes without
     * being rewired.
     */
    private fun wireKeyboardActions() {
        usernameInput.imeOptions = EditorInfo.IME_ACTION_NEXT
        usernameInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                (if (smsMode) smsCodeInput else passwordInput).requestFocus()
                true
            } else {
                false
            }
        }
        passwordInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    confirmInput.requestFocus()
                    true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    submit()
                    true
                }
                else -> false
            }
        }
        confirmInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT && smsCodeInput.visibility == View.VISIBLE) {
                smsCodeInput.requestFocus()
                true
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
        smsCodeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
    }

    /**
     * Returns early if the tabs have not been built; smsTab is created in the same call as the
     * other two.
     */
    private fun updateSegmentTabs() {
        if (!::loginTab.isInitialized || !::registerTab.isInitialized) return
        loginTab.setTextColor(if (!registerMode && !smsMode) Palette.primary else Palette.textSecondary)
        registerTab.setTextColor(if (registerMode) Palette.primary else Palette.textSecondary)
        smsTab.setTextColor(if (smsMode) Palette.primary else Palette.textSecondary)
        loginTab.background = if (!registerMode && !smsMode) rounded(Color.WHITE, dp(11)) else rounded(Color.TRANSPARENT, dp(11))
        registerTab.background = if (registerMode) rounded(Color.WHITE, dp(11)) else rounded(Color.TRANSPARENT, dp(11))
        smsTab.background = if (smsMode) rounded(Color.WHITE, dp(11)) else rounded(Color.TRANSPARENT, dp(11))
    }

    /**
     * Validates locally for the active mode, then runs one API call on a background thread. All
     * three branches share a pattern: a response with ok false re-enables the form and shows a
     * translated error, success saves the account and finishes, and an exception shows a network
     * message.
     */
    private fun submit() {
        val username = usernameInput.text.toString().trim()
        // Guards the SMS path against verification being off: it switches to password login and
        // stops without calling the API.
        if (smsMode && !phoneVerificationEnabled) {
            status("手机号验证已停用，请使用账号密码登录")
            smsMode = false
            renderMode()
            return
        }
        if (smsMode) {
            val code = smsCodeInput.text.toString().trim()
            // matches needs the whole trimmed string to fit, so spaces or a leading country code
            // inside the text fail.
            if (!PHONE_REGEX.matches(username)) {
                status("请输入正确的 11 位手机号")
                return
            }
            if (!SMS_CODE_REGEX.matches(code)) {
                status("请输入 6 位短信验证码")
                return
            }
            // Disables the button and the tabs so that neither a second submit nor a mode switch
            // can start while the request runs.
            setLoading(true)
            Thread {
                // runCatching wraps only the API call; the onSuccess branch still runs on the
                // background thread.
                runCatching { GuardianApi.smsLogin(username, code) }
                    .onSuccess { json ->
                        if (!json.optBoolean("ok")) {
                            runOnUiThread {
                                setLoading(false)
                                status(errorText(json.optString("error", "未知错误")))
                            }
                            // Leaves the thread lambda, so saveAccount is skipped for a response
                            // with ok false.
                            return@Thread
                        }
                        // The account is saved on the background thread before finish is posted;
                        // apply() commits to disk asynchronously.
                        saveAccount(json, username)
                        runOnUiThread {
                            status("登录成功")
                            // Loading is never cleared on success because the activity closes.
                            finish()
                        }
                    }
                    .onFailure { error ->
                        runOnUiThread {
                            setLoading(false)
                            status("网络异常：${error.message ?: "请稍后重试"}")
                        }
                    }
            }.start()
            return
        }

        // Unlike the name, the password is not trimmed, so surrounding spaces count toward its
        // length and toward the match with the confirm field.
        val password = passwordInput.text.toString()
        val confirm = confirmInput.text.toString()
        if (registerMode) {
            // With verification on, registration needs a valid phone number and a six-digit code;
            // without it, the account name only needs three characters.
            if (phoneVerificationEnabled) {
                if (!PHONE_REGEX.matches(username)) {
                    status("请输入正确的 11 位手机号")
                    return
                }
                val code = smsCodeInput.text.toString().trim()
                if (!SMS_CODE_REGEX.matches(code)) {
                    status("请输入 6 位短信验证码")
                    return
                }
            } else if (username.length < 3) {
                status("账号至少 3 位")
                return
            }
            // For example, the five-character password "abc12" is rejected here before any request
            // is sent.
            if (password.length < 6) {
                status("密码至少 6 位")
                return
            }
            if (password != confirm) {
                status("两次输入的密码不一致")
                return
            }
            setLoading(true)
            Thread {
                runCatching {
                    if (phoneVerificationEnabled) {
                        // The phone-verified call sends phone, code and password; the plain call
                        // sends only name and password.
                        GuardianApi.smsRegister(username, smsCodeInput.text.toString().trim(), password)
                    } else {
                        GuardianApi.register(username, password)
                    }
                }
                    .onSuccess { json ->
                        if (!json.optBoolean("ok")) {
                            runOnUiThread {
                                setLoading(false)
                                status(errorText(json.optString("error", "未知错误")))
                            }
                            return@Thread
                        }
                        saveAccount(json, username)
                        runOnUiThread {
                            status("注册成功")
                            finish()
                        }
                    }
                    .onFailure { error ->
                        runOnUiThread {
                            setLoading(false)
                            status("网络异常：${error.message ?: "请稍后重试"}")
                        }
                    }
            }.start()
            return
        }

        // Password login uses the same length rules as plain registration but has no confirm
        // field.
        if (username.length < 3) {
            status("账号至少 3 位")
            return
        }
        if (password.length < 6) {
            status("密码至少 6 位")
            return
        }
        setLoading(true)
        Thread {
            runCatching { GuardianApi.login(username, password) }
                .onSuccess { json ->
                    if (!json.optBoolean("ok")) {
                        runOnUiThread {
                            setLoading(false)
                            status(errorText(json.optString("error", "未知错误")))
                        }
                        return@Thread
                    }
                    saveAccount(json, username)
                    runOnUiThread {
                        status("登录成功")
                        finish()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        setLoading(false)
                        status("网络异常：${error.message ?: "请稍后重试"}")
                    }
                }
        }.start()
    }

    /**
     * The name falls back from display_name to username to the typed text, and the phone from
     * masked_phone_number to phone_number to empty. A missing user object becomes an empty one so
     * those fallbacks still apply, and membership and referral are stored as JSON text, or "{}"
     * when absent.
     */
    private fun saveAccount(json: JSONObject, fallbackName: String) {
        val user = json.optJSONObject("user") ?: JSONObject()
        prefs.edit()
            .putString("account_token", json.optString("account_token"))
            .putString("account_name", user.optString("display_name", user.optString("username", fallbackName)))
            .putString("account_phone", user.optString("masked_phone_number", user.optString("phone_number", "")))
            .putString("membership_status", json.optJSONObject("membership")?.toString() ?: "{}")
            .putString("referral_status", json.optJSONObject("referral")?.toString() ?: "{}")
            .apply()
    }

    /**
     * Turning loading off restores the mode's button label with the same mapping renderMode uses;
     * the tabs are locked and unlocked together with the button.
     */
    private fun setLoading(loading: Boolean) {
        primaryButton.isEnabled = !loading
        loginTab.isEnabled = !loading
        registerTab.isEnabled = !loading
        smsTab.isEnabled = !loading
        primaryButton.alpha = if (loading) 0.72f else 1f
        primaryButton.text = when {
            loading -> "请稍候..."
            smsMode -> "验证码登录"
            registerMode -> "注册并登录"
            else -> "登录"
        }
    }

    /**
     * Validates the phone from the name field before asking the server for a code.
     */
    fun sendSmsCode() {
        val phone = usernameInput.text.toString().trim()
        if (!PHONE_REGEX.matches(phone)) {
            status("请输入正确的 11 位手机号")
            return
        }
        requestSmsCode(phone)
    }

    /**
     * The button is disabled up front. The captcha arguments are null on the first attempt and
     * filled when retrying after the image dialog, and registerMode chooses between the
     * registration endpoint and the login endpoint. A thrown error re-enables the button; every
     * response goes to handleSmsSendResponse.
     */
    private fun requestSmsCode(phone: String, captchaToken: String? = null, captchaCode: String? = null) {
        smsSendButton.isEnabled = false
        status(if (captchaToken.isNullOrBlank()) "正在发送验证码..." else "正在验证并发送...")
        Thread {
            runCatching {
                if (registerMode) {
                    GuardianApi.sendRegisterSmsCode(phone, captchaToken, captchaCode)
                } else {
                    GuardianApi.sendSmsCode(phone, captchaToken, captchaCode)
                }
            }
                .onSuccess { json ->
                    runOnUiThread {
                        handleSmsSendResponse(json, phone)
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        smsSendButton.isEnabled = true
                        status("发送失败：${error.message ?: "请稍后重试"}")
                    }
                }
        }.start()
    }

    /**
     * Three outcomes. ok starts the countdown and leaves the button disabled. A captcha challenge
     * re-enables it and opens the dialog, whose answer retries through requestSmsCode with the
     * token. Anything else shows the error.
     */
    private fun handleSmsSendResponse(json: JSONObject, phone: String) {
        if (json.optBoolean("ok")) {
            status("验证码已发送，请注意查收短信")
            // retry_after is clamped: missing gives 60, 0 becomes 1 and 300 becomes 120.
            startSmsCountdown(json.optInt("retry_after", 60).coerceIn(1, 120))
            return
        }
        val captchaToken = json.optString("captcha_token").trim()
        val captchaImage = json.optString("captcha_image").trim()
        // A response counts as a challenge only when it has a token and the image is a data URI;
        // anything else falls through to the error text.
        if (captchaToken.isNotBlank() && captchaImage.startsWith("data:image/")) {
            smsSendButton.isEnabled = true
            status("请完成图片验证后继续发送")
            SmsCaptchaDialog.show(
                this,
                captchaImage,
                json.optInt("captcha_expires_in", 300),
            ) { captchaCode ->
                requestSmsCode(phone, captchaToken, captchaCode)
            }
            return
        }
        smsSendButton.isEnabled = true
        status(errorText(json.optString("error", "未知错误")))
    }

    /**
     * For example, with seconds = 3 the button shows 3s, 2s and 1s a second apart, then on the
     * fourth tick it re-enables with the resend label. Ticks go through mainHandler, so onDestroy
     * cancels them.
     */
    private fun startSmsCountdown(seconds: Int) {
        smsCountdown = seconds
        fun tick() {
            if (smsCountdown <= 0) {
                smsSendButton.isEnabled = true
                smsSendButton.text = "重新发送"
                return
            }
            smsSendButton.text = "${smsCountdown}s 后重发"
            smsCountdown -= 1
            mainHandler.postDelayed({ tick() }, 1000L)
        }
        tick()
    }

    private fun status(value: String) {
        statusText.text = value
    }

    /**
     * The delay index counts hidden fields too, so each view keeps a fixed slot. For example,
     * primaryButton at index 7 starts after 168 ms and settles by 348 ms. statusText is not
     * animated.
     */
    private fun animateCardFields() {
        val fields = listOf(modeTitle, modeSubtitle, usernameInput, passwordInput, confirmInput, smsCodeInput, smsSendButton, primaryButton)
        fields.forEachIndexed { index, view ->
            if (view.visibility != View.VISIBLE) return@forEachIndexed
            view.alpha = 0f
            view.translationY = dp(8).toFloat()
            view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay((index * 24L))
                .setInterpolator(DecelerateInterpolator())
                .setDuration(180L)
                .start()
        }
    }

    private fun editText(hintValue: String): EditText {
        return EditText(this).apply {
            hint = hintValue
            textSize = 15f
            setSingleLine(true)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            background = roundedStroke(0xFFF7F9FD.toInt(), dp(12), Palette.line, dp(1))
        }
    }

    /**
     * The background is a gradient from the given color to primaryDark.
     */
    private fun actionButton(label: String, color: Int, action: () -> Unit): TextView {
        return text(label, 16, Color.WHITE, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            minHeight = dp(50)
            background = gradientRounded(color, Palette.primaryDark, dp(12))
            setOnClickListener { action() }
            pressScale(this)
        }
    }

    private fun text(value: String, sizeSp: Int, color: Int, style: Int): TextView {
        return TextView(this).apply {
            text = value
            textSize = sizeSp.toFloat()
            setTextColor(color)
            typeface = Typeface.create(Typeface.DEFAULT, style)
            includeFontPadding = true
        }
    }

    private fun rounded(color: Int, radius: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
        }
    }

    private fun roundedStroke(color: Int, radius: Int, strokeColor: Int, width: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
            setStroke(width, strokeColor)
        }
    }

    private fun gradientRounded(startColor: Int, endColor: Int, radius: Int): GradientDrawable {
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(startColor, endColor),
        ).apply {
            cornerRadius = radius.toFloat()
        }
    }

    /**
     * Returning false lets the touch continue to normal click handling, so the scale effect never
     * swallows a click.
     */
    private fun pressScale(view: View) {
        view.setOnTouchListener { target, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    target.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80L).start()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    target.animate().scaleX(1f).scaleY(1f).setDuration(110L).start()
                }
            }
            false
        }
    }

    private fun View.topMargin(valueDp: Int) {
        updateMargins(top = dp(valueDp))
    }

    /**
     * Sides passed as null keep their current margin. A view with no margin params yet, as before
     * it is added, gets full-width, wrap-height LinearLayout params, which addView then uses.
     */
    private fun View.updateMargins(
        left: Int? = null,
        top: Int? = null,
        right: Int? = null,
        bottom: Int? = null,
    ) {
        val current = (layoutParams as? ViewGroup.MarginLayoutParams)
            ?: LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        current.setMargins(
            left ?: current.leftMargin,
            top ?: current.topMargin,
            right ?: current.rightMargin,
            bottom ?: current.bottomMargin,
        )
        layoutParams = current
    }

    /**
     * Rounds to the nearest pixel, so at density 2.75 dp(22) gives 60.5 + 0.5, which is 61.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    private object Palette {
        const val background = 0xFFF3F6FB.toInt()
        const val surface = Color.WHITE
        const val line = 0xFFE1E8F2.toInt()
        const val primary = 0xFF246BFE.toInt()
        const val primaryDark = 0xFF123C9C.toInt()
        const val textPrimary = 0xFF172033.toInt()
        const val textSecondary = 0xFF64748B.toInt()
    }

    companion object {
        /**
         * Exactly eleven digits: a 1, then a digit from 3 to 9, then nine more. A string starting
         * 12 fails.
         */
        private val PHONE_REGEX = Regex("1[3-9]\\d{9}")
        /**
         * Exactly six digits, the same length the code field's filter allows.
         */
        private val SMS_CODE_REGEX = Regex("\\d{6}")

        /**
         * Maps server error codes to messages. Unknown codes are shown verbatim after a prefix, and
         * callers pass a default when the error field is missing.
         */
        internal fun errorText(error: String): String {
            return when (error) {
                "username_exists" -> "账号已存在，请直接登录"
                "weak_password" -> "密码至少 6 位"
                "invalid_credentials" -> "账号或密码不正确"
                "invalid_username" -> "账号至少 3 位"
                "invalid_phone_number" -> "请输入正确的手机号"
                "invalid_sms_code" -> "验证码不正确"
                "sms_code_expired" -> "验证码已过期，请重新获取"
                "sms_code_locked" -> "验证码错误次数过多，请重新获取"
                "phone_already_registered" -> "该手机号已注册，请直接登录"
                "sms_not_configured" -> "短信服务尚未配置，请联系管理员"
                "sms_provider_rejected" -> "短信平台拒绝发送，请联系管理员检查短信套餐"
                "sms_provider_unavailable" -> "短信服务暂时不可用，请稍后重试"
                "sms_rate_limited" -> "发送次数已达上限，请稍后再试"
                "sms_too_frequent" -> "验证码发送太频繁，请稍后再试"
                "sms_code_not_found" -> "请先获取验证码"
                "captcha_invalid" -> "图片验证码不正确，请重新输入"
                "captcha_expired" -> "图片验证码已过期，请重新获取"
                "captcha_locked" -> "图片验证码错误次数过多，请重新获取"
                "captcha_required" -> "请先完成图片验证"
                else -> "操作失败：$error"
            }
        }
    }
}
