/*
 * Adapts the view model's closeCreate call into a no-argument function value.
 */
package com.garvolix.app.ui.screens

/** closeCreate action object. */
internal class PocCloseCreateAction(
    private val viewModel: B2bPocViewModel,
) : () -> Unit {
    override operator fun invoke() {
        viewModel.closeCreate()
    }
}
