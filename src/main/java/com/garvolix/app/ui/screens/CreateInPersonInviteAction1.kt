package com.garvolix.app.ui.screens

/**
 * Function object that starts an in-person invite on the held view model.
 */
internal class CreateInPersonInviteAction1(
    private val receiver: AgreementDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.createInPersonInvite()
    }
}
