package com.fenranix.guardian

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import com.fenranix.guardian.MainActivity.Palette

/** The 我的 tab: the account, its bound phone and membership, and the account's rows. */
fun MainActivity.renderAccountActions() {
    // An open security sheet shows the bound phone too.
    securitySheetRefs?.let { (overlay, summary) -> handler.post(MainActivityLambda142(overlay, accountPhone, true, this, summary)) }
    if (selectedTab != 2) return
    content.removeAllViews()
    content.addView(tabTitle("我的"))
    val membership = membership()
    content.addView(card(accountName.ifBlank { "家长账号" }).apply {
        addView(text(if (accountPhone.isBlank()) "未绑定手机号" else "绑定手机：$accountPhone", 14, Palette.textSecondary, Typeface.NORMAL).also { topMargin(it, 4) })
        addView(text(
            if (membership.optBoolean("active")) "会员 · 有效期至 ${membership.optString("expires_at", "-")}" else "未开通会员",
            14, if (membership.optBoolean("active")) Palette.success else Palette.textSecondary, Typeface.NORMAL,
        ).also { topMargin(it, 2) })
    })
    val rows = listOf(
        MainActivity.SheetAction("账号与安全", "换绑手机号、修改登录密码") { openSecuritySheet(false) },
        MainActivity.SheetAction("退出登录", null, Palette.danger, LogoutAction(this)),
    )
    content.addView(card("").apply {
        rows.forEachIndexed { index, row ->
            addView(text(row.label, 15, row.color ?: Palette.textPrimary, Typeface.BOLD).apply {
                setPadding(0, getDp(12), 0, if (row.detail == null) getDp(12) else 0)
                setOnClickListener { row.action() }
            })
            row.detail?.let { detail -> addView(text(detail, 12, Palette.textSecondary, Typeface.NORMAL).apply { setPadding(0, 0, 0, getDp(12)) }) }
            if (index < rows.lastIndex) addView(View(this@renderAccountActions).apply { setBackgroundColor(Palette.line) }, LinearLayout.LayoutParams(-1, getDp(1)))
        }
    })
}

fun MainActivity.showInviteDialog(): Unit = TODO("#12")

fun MainActivity.copyInviteCode(code: String): Unit = TODO("#12")

fun MainActivity.copyInviteLink(code: String): Unit = TODO("#12")

fun MainActivity.shareInviteText(message: String): Unit = TODO("#12")

fun MainActivity.copyActivityRedemptionText(submission: String): Unit = TODO("#12")

fun MainActivity.openWechatCustomerService(): Unit = TODO("#12")

fun MainActivity.openVipCenter(): Unit = TODO("#12")

fun MainActivity.showPermissionStatusSheet(): Unit = TODO("#12")

fun MainActivity.sendRepairPermission(): Unit = TODO("#12")

internal fun MainActivity.permissionRowClick(repairable: Boolean, location: Boolean, background: Boolean, key: String): Unit = TODO("#12")
