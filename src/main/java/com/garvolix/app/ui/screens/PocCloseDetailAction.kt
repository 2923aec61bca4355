/*
 * Adapts the view model's closeDetail call into a no-argument function value.
 */
package com.garvolix.app.ui.screens

/** closeDetail action object. */
internal class PocCloseDetailAction(
    private val viewModel: B2bPocViewModel,
) : () -> Unit {
    override operator fun invoke() {
        viewModel.closeDetail()
    }
}
