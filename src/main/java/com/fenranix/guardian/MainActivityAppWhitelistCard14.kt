package com.fenranix.guardian

import kotlin.jvm.functions.Function0

/**
 * Action that clears the current whitelist selection when invoked.
 */
internal class MainActivityAppWhitelistCard14(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.clearWhitelistSelection()
    }
}
