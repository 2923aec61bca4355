package com.garvolix.app.ui.screens

/**
 * Binds confirm of this view model as a no-argument callback.
 */
private fun AgreementInPersonConfirmRef(v: InPersonAgreementViewModel): () -> Unit =
    { v.confirm() }
