/*
 * Renders the payment screen for the order named by the back-stack entry's orderId argument. It
 * passes along whether the shared enterprise state holds a verified enterprise, and wires back
 * navigation and a jump to the invoice center route.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.ui.screens.PaymentScreen

/** Nav destination for paying an order, read from the `orderId` argument. */
internal class AppRootPaymentDestination(
    private val nav: NavHostController,
    private val enterpriseState: MutableState<EnterpriseEntity?>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or a missing orderId key both yield an empty order id rather
        // than null.
        val orderId = entry.arguments?.getString("orderId") ?: ""
        val ent = enterpriseState.value
        // Comparing with true makes a null enterprise, or a verified value that is not true, count
        // as unverified.
        val enterpriseVerified = ent?.verified == true
        PaymentScreen(
            orderId = orderId,
            isEnterpriseVerified = enterpriseVerified,
            onBack = { nav.popBackStack() },
            onOpenInvoiceCenter = { nav.navigate("invoice_center") },
        )
    }
}
