/*
 * Immutable snapshot of the billing settings screen: tiers, compliance, payment methods, orders,
 * plus the chosen tier, channel and agreement input.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.BillingCompliance
import com.garvolix.app.data.BillingOrder
import com.garvolix.app.data.BillingTier
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PaymentMethodView

/**
 * Defaults describe the first frame: loading is true, lists are empty, service state is UNKNOWN, a
 * tier key and channel are preselected, and there is no error or message.
 */
data class BillingSettingsUiState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val tiers: List<BillingTier> = emptyList(),
    val compliance: BillingCompliance = BillingCompliance(),
    val paymentMethods: List<PaymentMethodView> = emptyList(),
    val orders: List<BillingOrder> = emptyList(),
    val serviceState: CommercialRules.CommercialServiceState = CommercialRules.CommercialServiceState.UNKNOWN,
    val paymentUnavailable: Boolean = false,
    val selectedTierKey: String = "tier_basic",
    val selectedChannel: String = "ALIPAY",
    val agreementIdInput: String = "",
    val error: String? = null,
    val message: String? = null,
    val createdOrderId: String = "",
)
