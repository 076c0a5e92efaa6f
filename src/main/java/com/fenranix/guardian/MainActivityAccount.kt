package com.fenranix.guardian

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import org.json.JSONObject
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.fenranix.guardian.MainActivity.Palette

/** The 我的 tab: the account, its bound phone and membership, and the account's rows. */
fun MainActivity.renderAccountActions() {
    // An open security sheet shows the bound phone too.
    securitySheetRefs?.let { (overlay, summary) -> handler.post(PhoneSummaryUpdater(overlay, accountPhone, true, this, summary)) }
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
        MainActivity.SheetAction("会员中心", null) { openVipCenter() },
        MainActivity.SheetAction("邀请好友", null, null, ShowInviteDialogAction(this)),
        MainActivity.SheetAction("活动兑换", null) { showActivityRedemption() },
        MainActivity.SheetAction("权限状态", null) { showPermissionStatusSheet() },
        MainActivity.SheetAction("常见问题", null) { showFaq() },
        MainActivity.SheetAction("高级激活指引", null) { showActivationGuide() },
        MainActivity.SheetAction("检查更新", "当前版本 ${packageManager.getPackageInfo(packageName, 0).versionName}") { AppUpdateManager.check(this, true) },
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

fun MainActivity.showInviteDialog() {
    val code = referral().optString("invite_code")
    if (code.isBlank()) return mark("邀请码暂未生成，请稍后再试")
    showSheet("邀请好友") { sheet, _ ->
        sheet.addView(text("邀请码", 13, Palette.textSecondary, Typeface.NORMAL))
        sheet.addView(text(code, 28, Palette.primary, Typeface.BOLD))
        sheet.addView(text("已邀请 ${referral().optInt("invited_count")} 人", 13, Palette.textSecondary, Typeface.NORMAL))
        sheet.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(inviteDialogButton("复制邀请码", Palette.primary, CopyInviteCodeAction(this@showInviteDialog, code)).also { rightMargin(it, 4) })
            addView(inviteDialogButton("复制邀请链接", Palette.primary, CopyInviteLinkAction(this@showInviteDialog, code)).also { leftMargin(it, 4); rightMargin(it, 4) })
            addView(inviteDialogButton("分享", Palette.success, ShareInviteTextAction(this@showInviteDialog, "我在用家长守护助手管理孩子的手机，注册时填写邀请码 $code：${inviteLink(code)}")).also { leftMargin(it, 4) })
        }.also { topMargin(it, 14) })
    }
}

fun inviteLink(code: String) = "https://guardian.example/invite?code=" + Uri.encode(code)

internal fun MainActivity.copy(label: String, value: String, message: String) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, value))
    mark(message)
}

fun MainActivity.copyInviteCode(code: String) = copy("邀请码", code, "邀请码已复制")

fun MainActivity.copyInviteLink(code: String) = copy("邀请链接", inviteLink(code), "邀请链接已复制")

fun MainActivity.shareInviteText(message: String) {
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message), "分享邀请"))
}

private fun MainActivity.showActivityRedemption() {
    val submission = "账号：${accountName.ifBlank { "-" }}\n手机号：${accountPhone.ifBlank { "未绑定" }}"
    showSheet("活动兑换") { sheet, overlay ->
        sheet.addView(text("复制下面的信息发送给客服，即可兑换活动奖励。", 13, Palette.textSecondary, Typeface.NORMAL))
        sheet.addView(text(submission, 15, Palette.textPrimary, Typeface.BOLD).also { topMargin(it, 10) })
        sheet.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(inviteDialogButton("复制", Palette.primary, ActivityRedemptionCopyAction(this@showActivityRedemption, submission)).also { rightMargin(it, 6) })
            addView(inviteDialogButton("联系客服", Palette.success, ActivityRedemptionCloseAction(this@showActivityRedemption, overlay)).also { leftMargin(it, 6) })
        }.also { topMargin(it, 14) })
    }
}

fun MainActivity.copyActivityRedemptionText(submission: String) = copy("活动兑换", submission, "已复制，请发送给客服")

fun MainActivity.openWechatCustomerService() {
    val wechat = packageManager.getLaunchIntentForPackage("com.tencent.mm") ?: return mark("未安装微信，请安装后联系客服")
    startActivity(wechat)
    mark("请在微信中搜索“家长守护客服”")
}

fun MainActivity.openVipCenter() {
    if (accountToken.isNullOrBlank()) return startAuth()
    startActivity(Intent(this, VipActivity::class.java))
}

private fun permissionLabel(status: JSONObject, key: String) =
    status.optJSONObject("items")?.optJSONObject(key)?.optString("label").orEmpty().ifBlank { key }

fun MainActivity.showPermissionStatusSheet() {
    val status = childStatus?.optJSONObject("permission_status") ?: return mark("还没有孩子端的权限状态")
    val items = status.optJSONObject("items") ?: JSONObject()
    showSheet("权限状态 · ${currentDeviceDisplayName()}") { sheet, overlay ->
        items.keys().asSequence().filter { it != "background_location" }.forEach { key ->
            val location = key == "location"
            val enabled = if (location) PermissionStatusLogic.isLocationFullyEnabled(status) else PermissionStatusLogic.isEnabled(status, key)
            sheet.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, getDp(10), 0, getDp(10))
                addView(text(permissionLabel(status, key), 15, Palette.textPrimary, Typeface.BOLD), LinearLayout.LayoutParams(0, -2, 1f))
                addView(text(if (enabled) "已开启" else "未开启 · 修复", 13, if (enabled) Palette.success else Palette.danger, Typeface.BOLD))
                setOnClickListener(PermissionRowClickListener(enabled, this@showPermissionStatusSheet, location, items.has("background_location"), key))
            })
        }
        sheet.addView(fullWidthDialogButton("检查修复结果", Palette.primary) { checkRepairResult(overlay) }.also { topMargin(it, 12) })
    }
}

/** A permission row's click: an enabled one only says so; an off one is repaired. */
internal fun MainActivity.permissionRowClick(enabled: Boolean, location: Boolean, hasBackground: Boolean, key: String) {
    val status = childStatus?.optJSONObject("permission_status") ?: JSONObject()
    if (enabled) return mark("${permissionLabel(status, key)}已开启")
    repairPermissionKey = if (location && hasBackground) PermissionStatusLogic.locationRepairKey(status) else key
    SendRepairPermissionAction(this).invoke()
}

fun MainActivity.sendRepairPermission() {
    val status = childStatus?.optJSONObject("permission_status") ?: JSONObject()
    val missing = status.optJSONArray("missing")
    // A pending key that the child has since turned on is done: ask for what is missing now.
    val pending = repairPermissionKey.takeUnless { it.isBlank() || PermissionStatusLogic.isFeedbackConfirmed(status, it) }
    val key = pending.orEmpty().ifBlank { missing?.optString(0).orEmpty() }.ifBlank { PermissionStatusLogic.locationRepairKey(status) }
    repairPermissionKey = key
    sendCommand("repair_permission", "已请孩子端开启${permissionLabel(status, key)}", JSONObject().put("permission", key))
}

private fun MainActivity.checkRepairResult(sheet: FrameLayout) {
    val key = repairPermissionKey
    refreshChildStatus {
        dismissSheet(sheet)
        val status = childStatus?.optJSONObject("permission_status") ?: JSONObject()
        if (key.isBlank()) return@refreshChildStatus showPermissionStatusSheet()
        if (!PermissionStatusLogic.isFeedbackConfirmed(status, key)) return@refreshChildStatus mark("孩子端还未开启${permissionLabel(status, key)}")
        val next = PermissionStatusLogic.followUpAfterLocationGrant(status, key)
        repairPermissionKey = next.orEmpty()
        mark(if (next != null) "${permissionLabel(status, key)}已开启，接下来请开启${permissionLabel(status, next)}" else "${permissionLabel(status, key)}已开启")
        showPermissionStatusSheet()
    }
}

private fun MainActivity.showFaq() {
    showSheet("常见问题") { sheet, overlay ->
        listOf(
            "孩子端显示离线怎么办？" to "确认孩子手机联网，并在孩子端打开守护助手。",
            "定位不准或没有轨迹？" to "孩子端需要开启定位和后台定位权限，可以一键发送修复请求。",
        ).forEach { (question, answer) ->
            sheet.addView(text(question, 15, Palette.textPrimary, Typeface.BOLD).also { topMargin(it, 8) })
            sheet.addView(text(answer, 13, Palette.textSecondary, Typeface.NORMAL))
        }
        sheet.addView(fullWidthDialogButton("一键修复权限", Palette.primary, FaqSendRepairPermissionAction(this, overlay)).also { topMargin(it, 14) })
    }
}

private fun MainActivity.showActivationGuide() {
    showSheet("高级激活指引") { sheet, overlay ->
        listOf("1. 在孩子手机的设置中允许守护助手自启动", "2. 关闭守护助手的电池优化", "3. 在最近任务中锁定守护助手").forEach {
            sheet.addView(text(it, 14, Palette.textPrimary, Typeface.NORMAL).also { line -> topMargin(line, 6) })
        }
        sheet.addView(fullWidthDialogButton("我已完成", Palette.success, AdvancedActivationGuideDismiss(this, overlay)).also { topMargin(it, 14) })
    }
}
