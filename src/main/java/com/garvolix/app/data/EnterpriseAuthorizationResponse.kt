/*
 * Wraps a single authorization view; if that field is absent when decoding, a default-constructed
 * view is used.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseAuthorizationResponse(
  val authorization: EnterpriseAuthorizationView = EnterpriseAuthorizationView(),
)
