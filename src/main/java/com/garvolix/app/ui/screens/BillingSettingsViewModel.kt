/*
 * A ViewModel for billing settings that keeps one immutable BillingSettingsUiState in a StateFlow
 * and changes it only by copy. load fetches tiers, payment methods and orders at the same time. It
 * turns AppException codes into a service state and a payment-unavailable flag through
 * CommercialRules, then picks the tier and channel selection. Each action sets busy, clears error
 * and message, and calls one repository method. On success it writes a message and calls
 * load(showSpinner = false), so the lists refresh without a spinner; on failure it sets error and
 * leaves the lists as they were.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AppException
import com.garvolix.app.data.CommercialRepository
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.CommercialRules.CommercialServiceState
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * BillingSettingsViewModel（计费设置：服务档位、支付方式、服务费订单）。
 *
 * 模拟支付（dev/simulated）、不接真实渠道；失败提示优先使用 [AppException] 的消息。
 */
class BillingSettingsViewModel(private val repo: CommercialRepository) : ViewModel() {
    /**
     * Only this class writes the mutable flow; observers get the read-only view through state.
     */
    private val _state = MutableStateFlow(BillingSettingsUiState())
    val state: StateFlow<BillingSettingsUiState> = _state.asStateFlow()

    fun load(showSpinner: Boolean = true) {
        viewModelScope.launch {
            // The spinner shows only while no tiers are loaded, so a refresh with showSpinner =
            // true over a filled list still shows none. The action handlers pass false so the
            // current lists stay visible.
            _state.update { it.copy(loading = showSpinner && it.tiers.isEmpty(), error = null) }
            // All three requests start before any await, so they run at the same time. Each
            // returns a Result, so a failure in one does not cancel the others.
            val tiersDef = async { repo.getTiersResponse() }
            val methodsDef = async { repo.listPaymentMethods() }
            val ordersDef = async { repo.listOrders() }
            val tiersRes = tiersDef.await()
            val methodsRes = methodsDef.await()
            val ordersRes = ordersDef.await()
            // For the message, a tiers error wins over a methods error, which wins over an orders
            // error. Non-AppException failures still count here, unlike in billingErrors below.
            val firstErr = tiersRes.exceptionOrNull() ?: methodsRes.exceptionOrNull() ?: ordersRes.exceptionOrNull()
            val billingErrors = listOfNotNull(
                tiersRes.exceptionOrNull() as? AppException,
                methodsRes.exceptionOrNull() as? AppException,
                ordersRes.exceptionOrNull() as? AppException,
            )
            // Only AppException failures decide this. If tiers fails with a plain exception,
            // billingErrors is empty and the state is ENABLED, while error still carries that
            // exception's message.
            val derivedServiceState = when {
                billingErrors.isEmpty() -> CommercialServiceState.ENABLED
                billingErrors.any { CommercialRules.isBillingDisabled(it.code, it.errorCode) } -> CommercialServiceState.DISABLED
                else -> CommercialServiceState.UNKNOWN
            }
            // True if any single failed request reports the unconfigured-payment code. Only one of
            // the three needs to match.
            val derivedPaymentUnavailable = billingErrors.any {
                CommercialRules.isPaymentUnconfigured(it.code, it.errorCode)
            }
            _state.update { s ->
                val loadedTiers = tiersRes.getOrNull()?.resolvedItems().orEmpty()
                val loadedMethods = methodsRes.getOrNull().orEmpty()
                // Keep the current selection if still offered, else prefer the first paid tier.
                val preferredTier = loadedTiers.firstOrNull { it.resolvedKey() == s.selectedTierKey }?.resolvedKey()
                    ?: loadedTiers.firstOrNull { !it.isFreeTier }?.resolvedKey()
                    ?: loadedTiers.firstOrNull()?.resolvedKey()
                    ?: s.selectedTierKey
                // Unlike the tier, a non-empty method list replaces any earlier channel choice
                // with the default method, or else with the first method. The old selectedChannel
                // survives only when the list is empty.
                val preferredChannel = loadedMethods.firstOrNull { it.isDefault }?.channel ?: loadedMethods.firstOrNull()?.channel ?: s.selectedChannel
                // paymentUnavailable is ORed with the previous value, so once true it stays true
                // for this ViewModel's life. A failed list comes back empty, but compliance keeps
                // its old value when tiers fails.
                s.copy(
                    loading = false,
                    serviceState = derivedServiceState,
                    paymentUnavailable = derivedPaymentUnavailable || s.paymentUnavailable,
                    tiers = loadedTiers,
                    compliance = tiersRes.getOrNull()?.compliance ?: s.compliance,
                    paymentMethods = loadedMethods,
                    orders = ordersRes.getOrNull().orEmpty(),
                    selectedTierKey = preferredTier,
                    selectedChannel = preferredChannel,
                    error = (firstErr as? AppException)?.message ?: firstErr?.message,
                )
            }
        }
    }

    /**
     * Choosing a tier or channel clears any shown error but keeps the last success message.
     */
    fun selectTier(key: String) = _state.update { it.copy(selectedTierKey = key, error = null) }
    fun selectChannel(channel: String) = _state.update { it.copy(selectedChannel = channel, error = null) }
    /**
     * Stores the agreement ID text as typed; createTestOrder passes it to createOrder unchanged.
     */
    fun setAgreementId(v: String) = _state.update { it.copy(agreementIdInput = v) }

    fun bindPaymentMethod(channel: String, smallAutoPay: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            // The second argument is passed as null. The new channel also becomes the selection,
            // though the load that follows may replace it with the default method.
            repo.bindPaymentMethod(channel, null, smallAutoPay).onSuccess { res ->
                _state.update {
                    it.copy(
                        busy = false,
                        message = res.message ?: "已完成「${CommercialRules.channelLabel(channel)}」模拟授权绑定（仅存 token/尾号）",
                        selectedChannel = channel,
                    )
                }
                // load launches its own coroutine, so busy is already false and the message is set
                // before the refresh begins.
                load(showSpinner = false)
            }.onFailure { e ->
                _state.update {
                    it.copy(busy = false, error = (e as? AppException)?.message ?: "绑定支付方式失败")
                }
            }
        }
    }

    fun setDefaultMethod(id: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.setDefaultPaymentMethod(id).onSuccess {
                _state.update { s -> s.copy(busy = false, message = "默认支付方式已更新") }
                load(showSpinner = false)
            }.onFailure { e ->
                _state.update {
                    it.copy(busy = false, error = (e as? AppException)?.message ?: "设置默认支付方式失败")
                }
            }
        }
    }

    fun deleteMethod(id: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.deletePaymentMethod(id).onSuccess {
                _state.update { s -> s.copy(busy = false, message = "已解绑该支付方式；历史订单记录不受影响") }
                load(showSpinner = false)
            }.onFailure { e ->
                _state.update { s -> s.copy(busy = false, error = (e as? AppException)?.message ?: "解绑失败") }
            }
        }
    }

    fun createTestOrder(andPay: Boolean) {
        // The state is read once before launching, so selection changes made while the request
        // runs do not affect this order.
        val s = _state.value
        // A blank selection falls back to the "tier_basic" key.
        val tierKey = s.selectedTierKey.ifBlank { "tier_basic" }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.createOrder(tierKey, s.selectedChannel, s.agreementIdInput).onSuccess { created ->
                val order = created.resolved()
                // Payment is skipped when not asked for, when the amount is zero or less, when the
                // ID is blank, or when the order is already paid. For example, amountCents = 0
                // with andPay = true only creates the order and sets createdOrderId.
                if (!andPay || order.amountCents <= 0L || order.id.isBlank() || order.status.equals("paid", ignoreCase = true)) {
                    _state.update {
                        it.copy(
                            busy = false,
                            message = created.message ?: "已创建服务费订单：${order.orderNo.ifBlank { order.id }}；请选择支付方式。",
                            createdOrderId = order.id,
                        )
                    }
                    load(showSpinner = false)
                } else {
                    repo.payOrder(order.id).onSuccess { paid ->
                        paid.resolved()
                        _state.update {
                            it.copy(
                                busy = false,
                                message = "模拟支付完成（仅 dev/simulated，未接真实支付）：仅收取平台技术服务费；" +
                                    "退款规则以服务端/页面说明为准，本页不承诺自动或即时退款。",
                            )
                        }
                        load(showSpinner = false)
                    }.onFailure { e ->
                        _state.update {
                            it.copy(busy = false, error = (e as? AppException)?.message ?: "模拟支付失败")
                        }
                        // The order already exists, so the lists are refreshed even though payment
                        // failed. A failed createOrder does not refresh.
                        load(showSpinner = false)
                    }
                }
            }.onFailure { e ->
                _state.update {
                    it.copy(busy = false, error = (e as? AppException)?.message ?: "创建服务费订单失败")
                }
            }
        }
    }

    /**
     * createdOrderId acts as a one-time signal; an empty string marks it as handled.
     */
    fun consumeCreatedOrder() = _state.update { it.copy(createdOrderId = "") }

    fun payOrder(orderId: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.payOrder(orderId).onSuccess { res ->
                _state.update {
                    it.copy(
                        busy = false,
                        message = res.message ?: "订单模拟支付成功；可在发票中心申请数电票",
                    )
                }
                load(showSpinner = false)
            }.onFailure { e ->
                _state.update {
                    it.copy(busy = false, error = (e as? AppException)?.message ?: "订单支付失败")
                }
            }
        }
    }

    /**
     * 申请退款 — 原路退回 + 成功提示，**不承诺即时到账**。
     */
    fun refundOrder(orderId: String, reason: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null, message = null) }
            repo.refundOrder(orderId, reason).onSuccess { res ->
                val redNote = if (res.hasRedFlushedInvoice()) "（关联数电票已先完成红冲）" else ""
                _state.update {
                    it.copy(
                        busy = false,
                        message = (res.message ?: "退款申请已处理$redNote") +
                            " · 原路退回（默认）。到账时间以支付机构为准，不承诺即时到账。",
                    )
                }
                load(showSpinner = false)
            }.onFailure { e ->
                _state.update {
                    it.copy(busy = false, error = (e as? AppException)?.message ?: "申请退款失败")
                }
            }
        }
    }
}
