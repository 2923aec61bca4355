// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// the enterprise records the enterprise areas share — enterprises, their members and signing
// authorizations, certification materials, appeals and seals, and the counterparty links between
// agreements and enterprises.
package com.garvolix.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonObject

/** A member of an enterprise (EnterpriseMemberView); "pending" until the invited phone accepts. */
class EnterpriseMember(val id: String, val phone: String, val name: String, var role: String) {
    var extraRoles: List<String> = emptyList()
    var status = "pending"
    var acceptedAt: Instant? = null

    fun toJson() = obj(
        "id" to id, "phoneMasked" to maskPhone(phone), "name" to name, "role" to role,
        "extraRoles" to extraRoles, "status" to status, "acceptedAt" to acceptedAt?.toString(),
    )
}

/** A signing authorization (EnterpriseAuthorizationView); the member accepts it in person. */
class EnterpriseAuthorization(
    val id: String,
    val memberPhone: String,
    val docKinds: List<String>,
    val amountMaxCents: Long,
    val validFrom: Instant,
    val validTo: String?,
) {
    var status = "active"
    var acceptedAt: Instant? = null

    fun toJson() = obj(
        "id" to id, "memberPhoneMasked" to maskPhone(memberPhone), "docKinds" to docKinds,
        "amountMaxCents" to amountMaxCents, "status" to status, "validFrom" to validFrom.toString(),
        "validTo" to validTo, "acceptedAt" to acceptedAt?.toString(),
    )
}

/** A certification material (CertMaterialView) with its content; deleting it only marks it deleted. */
class CertMaterial(
    val id: String,
    val enterpriseId: String,
    val kind: String,
    val originalName: String,
    val mimeType: String,
    val bytes: ByteArray,
    val createdAt: Instant,
) {
    val sha256: String = sha256(bytes)

    /** "active" or "deleted". */
    var status = "active"
    var deletedAt: Instant? = null

    fun toJson() = obj(
        "id" to id, "enterpriseId" to enterpriseId, "kind" to kind, "originalName" to originalName, "mimeType" to mimeType,
        "sizeBytes" to bytes.size, "sha256" to sha256, "status" to status, "createdAt" to createdAt.toString(),
        "deletedAt" to deletedAt?.toString(),
    )

    /** CertMaterialSnapshot: what a certification was submitted with. */
    fun snapshotJson() = obj("id" to id, "kind" to kind, "sha256" to sha256, "sizeBytes" to bytes.size, "createdAt" to createdAt.toString())
}

/**
 * One enterprise: its certification (EnterpriseCertificationView), members, authorizations,
 * certification materials and appeals (CertAppealView objects) and seals (EnterpriseSealView objects).
 */
class StubEnterprise(val id: String, var companyName: String, var uscc: String, val ownerPhone: String) {
    /** "unverified", "pending" (submitted), "verified" or "rejected". */
    var certState = "unverified"
    var certMock = false
    var submittedAt: Instant? = null
    var reviewedAt: Instant? = null
    var rejectReason: String? = null
    val members = mutableListOf<EnterpriseMember>()
    val authorizations = mutableListOf<EnterpriseAuthorization>()
    val materials = mutableListOf<CertMaterial>()
    val appeals = mutableListOf<JsonObject>()
    val seals = mutableListOf<JsonObject>()

    val verified get() = certState == "verified"

    /** The active member of [phone], or null. */
    fun member(phone: String) = members.firstOrNull { it.phone == phone && it.status == "active" }

    /** [phone]'s roles: the member role, the extra roles, and authorized_signer while an accepted authorization is active. */
    fun rolesOf(phone: String): List<String> {
        val m = member(phone) ?: return emptyList()
        val signer = authorizations.any { it.memberPhone == phone && it.status == "active" && it.acceptedAt != null }
        return (listOf(m.role) + m.extraRoles + listOfNotNull("authorized_signer".takeIf { signer })).distinct()
    }

    fun certificationJson() = obj(
        "state" to certState, "mock" to certMock, "submittedAt" to submittedAt?.toString(),
        "reviewedAt" to reviewedAt?.toString(), "rejectReason" to rejectReason,
    )

    /** EnterpriseStateView as [phone] sees it; a member other than an admin acts as authorized signer once authorized. */
    fun stateJson(phone: String): JsonObject {
        val role = members.firstOrNull { it.phone == phone && it.status != "removed" }?.role
        val roles = rolesOf(phone)
        return obj(
            "id" to id, "companyName" to companyName, "usccMasked" to maskUscc(uscc),
            "ownerPhoneMasked" to maskPhone(ownerPhone), "mock" to certMock,
            "certification" to certificationJson(), "certificationUsable" to verified,
            "myRole" to if (role != "admin" && "authorized_signer" in roles) "authorized_signer" else role,
            "myRoles" to roles, "isOwner" to (ownerPhone == phone),
        )
    }

    /** EnterpriseLookupItem. */
    fun lookupJson() = obj("id" to id, "companyName" to companyName, "usccMasked" to maskUscc(uscc))
}

/** A request to link an agreement's counterparty enterprise (EnterpriseCounterpartyLinkView). */
class CounterpartyLink(
    val id: String,
    val agreementId: String,
    val counterpartyEnterpriseId: String,
    val requesterPhone: String,
) {
    /** "pending", "confirmed" or "rejected". */
    var status = "pending"
    var signerPhone: String? = null
    var rejectReason: String? = null
    var confirmedAt: Instant? = null

    fun toJson(agreement: StubAgreement?) = obj(
        "id" to id, "agreementId" to agreementId, "agreementTitle" to agreement?.title,
        "docKind" to agreement?.docKind, "amountCents" to (agreement?.amountCents ?: 0L),
        "counterpartyEnterpriseId" to counterpartyEnterpriseId, "status" to status,
        "signerPhoneMasked" to signerPhone?.let(::maskPhone), "rejectReason" to rejectReason,
        "confirmedAt" to confirmedAt?.toString(),
    )
}

/** "9131************1X": the first four and last two characters of a credit code. */
fun maskUscc(uscc: String) = if (uscc.length > 6) uscc.take(4) + "*".repeat(uscc.length - 6) + uscc.takeLast(2) else uscc

/** Every enterprise by id and every counterparty link by id. */
class EnterpriseStore {
    val enterprises = linkedMapOf<String, StubEnterprise>()
    val links = linkedMapOf<String, CounterpartyLink>()

    /** The enterprise where [phone] is an active member, or null. */
    fun activeOf(phone: String): StubEnterprise? = enterprises.values.firstOrNull { it.member(phone) != null }

    /** The enterprise [phone] is active in, else the one inviting it; null when neither. */
    fun membershipOf(phone: String): StubEnterprise? = activeOf(phone)
        ?: enterprises.values.firstOrNull { e -> e.members.any { it.phone == phone && it.status == "pending" } }

    /** The enterprise [phone] is active in, or 403 tenant_forbidden. */
    fun require(phone: String): StubEnterprise =
        activeOf(phone) ?: throw HttpError(403, "tenant_forbidden", "no active enterprise membership")

    /** The enterprise [phone] is active in with one of [roles], or 403 [error]. */
    fun requireRole(phone: String, error: String, vararg roles: String): StubEnterprise =
        require(phone).also { e -> if (e.rolesOf(phone).none { it in roles }) throw HttpError(403, error, "role not allowed") }

    /** An enterprise by exact credit code, else by a name containing [name]. */
    fun find(uscc: String?, name: String?): List<StubEnterprise> = enterprises.values.filter {
        (uscc != null && it.uscc.equals(uscc, ignoreCase = true)) || (uscc == null && name != null && name in it.companyName)
    }
}
