/*
 * Wraps viewModel.openCreate as a no-argument callback, calling it on each invocation.
 */
package com.garvolix.app.ui.screens

internal class PocListOpenCreateAction(
    private val viewModel: B2bPocViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openCreate()
    }
}
