/*
 * Wraps a list of refund requests; a missing items field decodes as an empty list.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefundRequestListResponse(val items: List<RefundRequestView> = emptyList())
