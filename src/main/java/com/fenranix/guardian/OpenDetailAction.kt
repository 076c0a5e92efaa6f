/*
 * Wraps a supplied function so it can be invoked as its own callback.
 */
package com.fenranix.guardian

internal class OpenDetailAction(private val openDetail: () -> Unit) : () -> Unit {
    override fun invoke() {
        openDetail()
    }
}
