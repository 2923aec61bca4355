package com.garvolix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvolix.app.data.BillingOrder
import com.garvolix.app.data.PaymentMethodView

// Read and write helpers for the pieces of state held by BillingSettingsScreen.

internal fun getBillingSettingsUiState(state: State<BillingSettingsUiState>): BillingSettingsUiState {
    // Reading value inside a composable subscribes that caller, so it recomposes whenever a new
    // BillingSettingsUiState is set.
    return state.value
}

/**
 * Writing value notifies every reader of this state. The channel is stored as given, with no check
 * for an empty string.
 */
internal fun setPendingBindChannel(pendingBindChannel: MutableState<String>, channel: String) {
    pendingBindChannel.value = channel
}

private fun getPendingBindChannel(pendingBindChannel: MutableState<String>): String {
    return pendingBindChannel.value
}

private fun getBindSmallAutoPay(bindSmallAutoPay: MutableState<Boolean>): Boolean {
    return bindSmallAutoPay.value
}

internal fun setBindSmallAutoPay(bindSmallAutoPay: MutableState<Boolean>, value: Boolean) {
    bindSmallAutoPay.value = value
}

private fun getPendingDeleteMethod(pendingDeleteMethod: MutableState<PaymentMethodView>): PaymentMethodView {
    return pendingDeleteMethod.value
}

/**
 * The state type is non-null, so a pending deletion always holds a concrete PaymentMethodView,
 * never null.
 */
internal fun setPendingDeleteMethod(pendingDeleteMethod: MutableState<PaymentMethodView>, view: PaymentMethodView) {
    pendingDeleteMethod.value = view
}

private fun getShowCheckoutDialog(showCheckoutDialog: MutableState<Boolean>): Boolean {
    return showCheckoutDialog.value
}

internal fun setShowCheckoutDialog(showCheckoutDialog: MutableState<Boolean>, value: Boolean) {
    showCheckoutDialog.value = value
}

private fun getAgreeService(agreeService: MutableState<Boolean>): Boolean {
    return agreeService.value
}

internal fun setAgreeService(agreeService: MutableState<Boolean>, value: Boolean) {
    agreeService.value = value
}

private fun getAgreeRefund(agreeRefund: MutableState<Boolean>): Boolean {
    return agreeRefund.value
}

internal fun setAgreeRefund(agreeRefund: MutableState<Boolean>, value: Boolean) {
    agreeRefund.value = value
}

private fun getPendingRefundOrder(pendingRefundOrder: MutableState<BillingOrder>): BillingOrder {
    return pendingRefundOrder.value
}

internal fun setPendingRefundOrder(pendingRefundOrder: MutableState<BillingOrder>, order: BillingOrder) {
    pendingRefundOrder.value = order
}

private fun getRefundReason(refundReason: MutableState<String>): String {
    return refundReason.value
}

/**
 * The reason is stored verbatim, without trimming or a length limit.
 */
internal fun setRefundReason(refundReason: MutableState<String>, reason: String) {
    refundReason.value = reason
}
