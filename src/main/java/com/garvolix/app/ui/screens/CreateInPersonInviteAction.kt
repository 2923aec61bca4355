/*
 * Wraps the view model as a no-argument function that calls createInPersonInvite each time it is
 * invoked.
 */
package com.garvolix.app.ui.screens

internal class CreateInPersonInviteAction(
    private val receiver: AgreementDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.createInPersonInvite()
    }
}
