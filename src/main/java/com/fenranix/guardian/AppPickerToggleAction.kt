/*
 * Flips one package's membership in the shared selection set, adding it if absent and removing it
 * if present. It then calls the function in renderApps to redraw, and throws if that holder is
 * still unset.
 */
package com.fenranix.guardian

import kotlin.jvm.internal.Ref

internal class AppPickerToggleAction(
    private val workingSelection: LinkedHashSet<String>,
    private val packageName: String,
    private val renderApps: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        if (workingSelection.contains(packageName)) {
            workingSelection.remove(packageName)
        } else {
            workingSelection.add(packageName)
        }
        (renderApps.element
            ?: throw UninitializedPropertyAccessException("lateinit property renderApps has not been initialized")).invoke()
    }
}
