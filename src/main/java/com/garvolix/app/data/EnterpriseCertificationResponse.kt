/*
 * Carries a certification view, its material snapshots, an approval-requirement flag and an
 * optional notice as one serializable response.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when input omits any field.
 */
@Serializable
data class EnterpriseCertificationResponse(
    val certification: EnterpriseCertificationView = EnterpriseCertificationView(),
    val materials: List<CertMaterialSnapshot> = emptyList(),
    val materialsRequiredForApproval: Boolean = false,
    val notice: String? = null,
)
