/*
 * Serializable request that carries a single method string as its only field.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SwitchPaymentMethodRequest(val method: String)
