/*
 * Adapts the view model's decline call into a no-argument function value.
 */
package com.garvolix.app.ui.screens

/** decline action object. */
internal class PocDeclineAction(
    private val viewModel: B2bPocViewModel,
) : () -> Unit {
    override operator fun invoke() {
        viewModel.decline()
    }
}
