/*
 * Wraps viewModel.load as a no-argument callback; each call triggers one load.
 */
package com.garvolix.app.ui.screens

internal class PocListLoadAction(
    private val viewModel: B2bPocViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
