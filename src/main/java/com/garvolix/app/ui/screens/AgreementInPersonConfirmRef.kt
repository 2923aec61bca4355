/*
 * Binds the given view model's confirm as a no-argument callback.
 */
package com.garvolix.app.ui.screens

internal fun AgreementInPersonConfirmRef(v: InPersonAgreementViewModel): () -> Unit =
    { v.confirm() }
