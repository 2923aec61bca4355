/*
 * Binds the given view model's onPhone as a String callback.
 */
package com.garvolix.app.ui.screens

internal fun AgreementInPersonPhoneRef(v: InPersonAgreementViewModel): (String) -> Unit =
    { s: String -> v.onPhone(s) }
