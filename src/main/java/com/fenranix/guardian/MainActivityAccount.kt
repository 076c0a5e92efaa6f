package com.fenranix.guardian

/** The 我的 tab. */
fun MainActivity.renderAccountActions() {
    if (selectedTab != 2) return
    content.removeAllViews()
    content.addView(tabTitle("我的"))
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
