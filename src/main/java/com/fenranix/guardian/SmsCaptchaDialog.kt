/*
 * Shows a modal captcha dialog with an image decoded from a base64 payload, a line saying how long
 * the code stays valid, and an input limited to four characters. The dialog is built first. Once
 * it is showing, the confirm button's click handler is replaced so that a wrong-length answer
 * keeps the dialog open. A valid answer closes the dialog and is then passed to onSubmit as
 * trimmed uppercase text. Cancel closes the dialog without calling onSubmit.
 */
package com.fenranix.guardian

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.text.InputFilter
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object SmsCaptchaDialog {
    fun show(
        activity: Activity,
        imageData: String,
        expiresIn: Int,
        onSubmit: (String) -> Unit,
    ) {
        val image = ImageView(activity).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            minimumHeight = (64 * resources.displayMetrics.density).toInt()
        }
        // Only the text after the "base64," marker is decoded, and the default empty string is
        // used when the marker is absent; runCatching turns a Base64 decoding exception into null,
        // so a malformed payload leaves the image blank instead of crashing.
        val base64 = imageData.substringAfter("base64,", "")
        val bytes = runCatching {
            Base64.decode(base64, Base64.DEFAULT)
        }.getOrNull()
        // decodeByteArray returns null for bytes that are not a decodable image, which the check
        // below treats the same as a failed Base64 decode.
        val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bitmap != null) {
            image.setImageBitmap(bitmap)
        }

        val input = EditText(activity).apply {
            hint = "请输入图片中的 4 位字符"
            setSingleLine(true)
            textSize = 16f
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // The length filter stops typing past four characters, but the click handler still
            // checks the length because the answer can be shorter or lose characters to trimming.
            filters = arrayOf(InputFilter.LengthFilter(4))
        }
        val hint = TextView(activity).apply {
            // The number shown is capped at 300, so an expiresIn of 600 displays 300; zero or a
            // negative value switches to the expiring message instead.
            text = if (expiresIn > 0) {
                "验证码有效期约 ${expiresIn.coerceAtMost(300)} 秒"
            } else {
                "验证码即将过期"
            }
            setTextColor(0xFF64748B.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
        }

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.33, 24 × 1.33
            // = 31.92, which becomes 32 rather than 31.
            val pad = (24 * resources.displayMetrics.density + 0.5f).toInt()
            setPadding(pad, 0, pad, 0)
            addView(image, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
            addView(hint, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 6 })
            addView(input, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 10 })
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle("图片验证")
            .setMessage("为防止恶意发送，请先完成验证")
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("验证并发送", null)
            .create()

        dialog.setOnShowListener {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            val confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            confirm.setOnClickListener {
                // An input of " ab1 " becomes "AB1"; its length is 3, so it is rejected with an
                // inline error and the dialog stays open.
                val answer = input.text.toString().trim().uppercase()
                if (answer.length != 4) {
                    input.error = "请输入 4 位字符"
                    return@setOnClickListener
                }
                // The dialog is dismissed before onSubmit runs, so the callback never works with
                // an open captcha dialog.
                dialog.dismiss()
                onSubmit(answer)
            }
            input.requestFocus()
        }
        dialog.show()
    }
}
