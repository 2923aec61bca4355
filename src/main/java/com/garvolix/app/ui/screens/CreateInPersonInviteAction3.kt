package com.garvolix.app.ui.screens

/**
 * Same as CreateInPersonInviteAction: each call runs createInPersonInvite on the held view model.
 */
private class CreateInPersonInviteAction3(
    private val receiver: AgreementDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.createInPersonInvite()
    }
}
