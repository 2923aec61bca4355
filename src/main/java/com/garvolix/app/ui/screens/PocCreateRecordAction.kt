/*
 * Adapts the view model's createRecord call into a no-argument function value.
 */
package com.garvolix.app.ui.screens

/** createRecord action object. */
internal class PocCreateRecordAction(
    private val viewModel: B2bPocViewModel,
) : () -> Unit {
    override operator fun invoke() {
        viewModel.createRecord()
    }
}
