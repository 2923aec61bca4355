/*
 * Adapts the view model into a callback forwarding each chosen method.
 */
package com.garvolix.app.ui.screens

/** 支付方式选择回调。 */
private class PaymentMethodSelector(private val viewModel: PaymentViewModel) : (String) -> Unit {
  override fun invoke(method: String) { viewModel.selectMethod(method) }
}
