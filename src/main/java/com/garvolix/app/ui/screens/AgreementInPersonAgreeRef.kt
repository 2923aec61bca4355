/*
 * Binds the given view model's onAgree as a plain Boolean callback.
 */
package com.garvolix.app.ui.screens

internal fun AgreementInPersonAgreeRef(v: InPersonAgreementViewModel): (Boolean) -> Unit =
    { b: Boolean -> v.onAgree(b) }
