/*
 * Holds decoded authorization views; if the items field is absent when decoding, it becomes an
 * empty list.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseAuthorizationListResponse(
  val items: List<EnterpriseAuthorizationView> = emptyList(),
)
