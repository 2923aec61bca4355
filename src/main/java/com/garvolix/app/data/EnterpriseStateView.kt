/*
 * Carries an enterprise's identity, masked identifiers, certification and role fields as one
 * serializable value with no behaviour of its own.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decoding accepts input that is missing
 * any key.
 */
@Serializable
data class EnterpriseStateView(
  val id: String = "",
  val companyName: String = "",
  val usccMasked: String = "",
  val ownerPhoneMasked: String? = null,
  val sealName: String = "",
  val mock: Boolean = false,
  val mockLabel: String? = null,
  val certification: EnterpriseCertificationView = EnterpriseCertificationView(),
  val certificationUsable: Boolean = false,
  val myRole: String? = null,
  val myRoles: List<String> = emptyList(),
  val isOwner: Boolean = false,
)
