// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// the areas the server serves. A new area (agreements, enterprise, billing, payments, invoices,
// promoter) is one file with a `Router.xxxArea(state)` function and one line here.
package com.garvolix.stubs

val areas: List<Router.(StubState) -> Unit> = listOf(
    Router::authArea,
    Router::accountArea,
    Router::messageArea,
    Router::agreementArea,
    Router::agreementFlowArea,
    Router::enterpriseArea,
    Router::enterpriseReviewArea,
    Router::enterpriseWorkArea,
    Router::billingArea,
    Router::paymentArea,
    Router::promoterArea,
)
