/*
 * Immutable UI state for an enterprise authorization screen: loading and busy flags, the fetched
 * EnterpriseMeResponse, error and message text, and the raw strings of several form inputs, each
 * kept as text.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.EnterpriseMeResponse

/**
 * Every field has a default, so EnterpriseAuthState() is a loading state with blank inputs,
 * inviteRole "procurement", authDocKinds holding two comma-joined kinds, and authAmountYuan
 * "20000" as a string.
 */
data class EnterpriseAuthState(
    val loading: Boolean = true,
    val me: EnterpriseMeResponse? = null,
    val error: String? = null,
    val message: String? = null,
    val companyName: String = "",
    val uscc: String = "",
    val legalRepName: String = "",
    val authorizedSignerName: String = "",
    val sealName: String = "",
    val invitePhone: String = "",
    val inviteName: String = "",
    val inviteRole: String = "procurement",
    val authMemberPhone: String = "",
    val authDocKinds: String = "c2c_service,c2c_lease",
    val authAmountYuan: String = "20000",
    val authValidTo: String = "",
    val linkSignerPhone: String = "",
    val sealRegisterName: String = "",
    val busy: Boolean = false,
)
