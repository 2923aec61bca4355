/*
 * Adapts the view model into a no-argument callback starting an attempt.
 */
package com.garvolix.app.ui.screens

/** 开始支付尝试。 */
private class PaymentAttemptStarter(private val viewModel: PaymentViewModel) : () -> Unit {
  override fun invoke() { viewModel.startAttempt() }
}
