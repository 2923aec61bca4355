/*
 * Adapts the view model's confirm call into a no-argument function value.
 */
package com.garvolix.app.ui.screens

/** confirm action object. */
internal class PocConfirmAction(
    private val viewModel: B2bPocViewModel,
) : () -> Unit {
    override operator fun invoke() {
        viewModel.confirm()
    }
}
