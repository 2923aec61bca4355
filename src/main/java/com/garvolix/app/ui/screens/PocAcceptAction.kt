/*
 * Adapts the view model's accept call into a no-argument function value.
 */
package com.garvolix.app.ui.screens

/** accept action object. */
internal class PocAcceptAction(
    private val viewModel: B2bPocViewModel,
) : () -> Unit {
    override operator fun invoke() {
        viewModel.accept()
    }
}
