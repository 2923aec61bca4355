/*
 * Exposes billing settings as a navigation destination with three callbacks: pop the stack, open
 * the invoice center, or open a payment route for an order.
 */
package com.garvolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.garvolix.app.ui.screens.BillingSettingsScreen

/** 账单设置 */
internal class GarvoLixBillingDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onInvoices = remember(nav) { { nav.navigate("invoice_center"); Unit } }
        // Unlike the other two callbacks, this one takes an order id from the screen, and
        // Routes.payment builds the route each time it is called.
        val onPayment = remember(nav) { { orderId: String -> nav.navigate(Routes.payment(orderId)); Unit } }
        BillingSettingsScreen(
            onBack = onBack,
            onOpenInvoiceCenter = onInvoices,
            onOpenPayment = onPayment,
        )
    }
}
