/*
 * Adapts the view model into a no-argument callback applying the method switch.
 */
package com.garvolix.app.ui.screens

/** 应用支付方式切换。 */
private class PaymentMethodSwitcher(private val viewModel: PaymentViewModel) : () -> Unit {
  override fun invoke() { viewModel.applyMethodSwitch() }
}
