package com.fenranix.guardian

import kotlin.jvm.functions.Function0

/**
 * Action that opens the app picker dialog when invoked.
 */
internal class MainActivityAppWhitelistCard13(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.showAppPickerDialog()
    }
}
