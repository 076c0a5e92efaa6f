/*
 * Redraws the app picker on each text change by calling the function held in renderApps. The
 * holder must be filled before any text changes, or onTextChanged throws
 * UninitializedPropertyAccessException.
 */
package com.fenranix.guardian

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

internal class AppPickerSearchWatcher(private val renderApps: Ref.ObjectRef<() -> Unit>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        (renderApps.element
            ?: throw UninitializedPropertyAccessException("lateinit property renderApps has not been initialized")).invoke()
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
