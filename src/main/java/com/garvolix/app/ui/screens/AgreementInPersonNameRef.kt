/*
 * Binds the given view model's onName as a String callback.
 */
package com.garvolix.app.ui.screens

internal fun AgreementInPersonNameRef(v: InPersonAgreementViewModel): (String) -> Unit =
    { s: String -> v.onName(s) }
