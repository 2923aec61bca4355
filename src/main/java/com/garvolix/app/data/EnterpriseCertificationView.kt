/*
 * Holds the review status of an enterprise certification as one immutable, serializable value with
 * timestamps, review metadata and material snapshots; the class enforces no link between state and
 * its optional fields.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer fills any field missing from input with its default, for example state
 * "unverified" and an empty list; materialCount is not derived from materialSnapshot.
 */
@Serializable
data class EnterpriseCertificationView(
    val state: String = "unverified",
    val mock: Boolean = false,
    val submittedAt: String? = null,
    val reviewedAt: String? = null,
    val rejectReason: String? = null,
    val validUntil: String? = null,
    val reviewLevel: String = "none",
    val reviewerRef: String? = null,
    val reviewNote: String? = null,
    val thirdPartyVerified: Boolean = false,
    val verificationLabel: String? = null,
    val materialCount: Int = 0,
    val materialSnapshot: List<CertMaterialSnapshot> = emptyList(),
    val declarationAccepted: Boolean = false,
    val needsInfoReason: String? = null,
    val needsInfoAt: String? = null,
)
