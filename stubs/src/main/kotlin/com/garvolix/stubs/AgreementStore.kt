// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// the agreement records every agreement area shares — the app's Agreement, its confirmations,
// latest invitation and listening chain, and who may see it.
package com.garvolix.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** "138****5678": the first three and last four digits of [phone]. */
fun maskPhone(phone: String) =
    if (phone.length >= 7) phone.take(3) + "*".repeat(phone.length - 7) + phone.takeLast(4) else phone

/** A participant of the listening chain (ListeningParticipantPayload; the phone is kept whole). */
class ListeningParticipant(
    val participantKey: String,
    val name: String,
    val role: String,
    val isRecorder: Boolean,
    val boundPhone: String,
) {
    fun toJson() = obj(
        "participantKey" to participantKey, "name" to name, "role" to role, "isRecorder" to isRecorder,
        "boundPhoneMasked" to maskPhone(boundPhone),
    )
}

/** One record of the chain (ListeningRecordView): what was said, its versions and confirmations. */
class ListeningRecord(
    val recordKey: String,
    val subjectParticipantKey: String,
    val subjectName: String,
    val saidByParticipantKey: String,
    val saidByName: String,
    val source: String,
    val inputMode: String,
    val rawText: String,
) {
    /** ListeningVersionView objects (versionIndex, text, savedByName, createdAt). */
    val versions = mutableListOf<JsonObject>()

    /** "pending", "confirmed" or "rejected". */
    var status = "pending"
    var confirmedByName: String? = null
    var confirmedAt: Instant? = null

    /** ListeningConfirmationView objects (actorName, actorPhoneMasked, action, versionIndex, ...). */
    val confirmations = mutableListOf<JsonObject>()

    fun toJson() = obj(
        "recordKey" to recordKey, "subjectParticipantKey" to subjectParticipantKey, "subjectName" to subjectName,
        "saidByParticipantKey" to saidByParticipantKey, "saidByName" to saidByName, "source" to source,
        "inputMode" to inputMode, "rawText" to rawText, "status" to status, "confirmedByName" to confirmedByName,
        "confirmedAt" to confirmedAt?.toString(), "versions" to versions, "confirmations" to confirmations,
    )
}

/** One agreement, kept under the app's Agreement names; [initiatorPhone] made it in [space]. */
class StubAgreement(val id: String, val initiatorPhone: String, val space: String, val createdAt: Instant) {
    var docKind = "c2c_service"
    var tier: String? = null
    var title = ""
    var reason = ""
    var amountCents = 0L
    var occurredOn = ""
    var startDate: String? = null
    var endDate: String? = null
    var method = "微信转账"
    var initiatorAlias: String? = null
    var counterparty = ""

    /** The whole phone as sent; the Agreement JSON carries only its mask. */
    var counterpartyPhone: String? = null
    var signingMode = "remote"
    var status = "draft"

    /** AiClause objects. */
    var clauses: List<JsonElement> = emptyList()
    val concessionHistory = mutableListOf<JsonElement>()
    var retentionDays = 30
    var contentHash: String? = null
    var updatedAt: Instant = createdAt

    /** AgreementConfirmation objects (actorRole, actorName, confirmMethod, signatureSha256, confirmedAt). */
    val confirmations = mutableListOf<JsonObject>()

    /** AgreementInvitationInfo of the last invitation made, or null. */
    var latestInvitation: JsonObject? = null

    /** AgreementEvidenceResponse, fixed when the agreement completes (AgreementFlowArea.kt). */
    var evidence: JsonObject? = null

    /** The listening chain saved by PUT .../listening (participants, records, ListeningSourceView objects). */
    val participants = mutableListOf<ListeningParticipant>()
    val records = mutableListOf<ListeningRecord>()
    var sources: List<JsonElement> = emptyList()

    /** The Agreement JSON. */
    fun toJson() = obj(
        "id" to id, "space" to space, "docKind" to docKind, "tier" to tier, "title" to title, "reason" to reason,
        "amountCents" to amountCents, "occurredOn" to occurredOn, "startDate" to startDate, "endDate" to endDate,
        "method" to method, "initiatorAlias" to initiatorAlias, "counterparty" to counterparty,
        "counterpartyPhoneMasked" to counterpartyPhone?.let(::maskPhone), "signingMode" to signingMode,
        "status" to status, "clauses" to clauses, "concessionHistory" to concessionHistory,
        "retentionDays" to retentionDays, "contentHash" to contentHash, "createdAt" to createdAt.toString(),
        "updatedAt" to updatedAt.toString(),
    )

    /** The AgreementDetail JSON. */
    fun detailJson() = obj(
        "agreement" to toJson(), "confirmations" to confirmations, "latestInvitation" to latestInvitation,
    )

    fun participantOf(phone: String): ListeningParticipant? = participants.firstOrNull { it.boundPhone == phone }

    /** The initiator, the counterparty's phone and the chain's participants may see the agreement. */
    fun visibleTo(phone: String) = initiatorPhone == phone || counterpartyPhone == phone || participantOf(phone) != null

    /** The ListeningResponse JSON as [phone] sees it (the chain plus that viewer's role and counts). */
    fun listeningJson(phone: String): JsonObject {
        val me = participantOf(phone)
        val mine = records.filter { me != null && it.subjectParticipantKey == me.participantKey }
        val creator = initiatorPhone == phone
        val viewer = obj(
            "phoneMasked" to maskPhone(phone), "phoneLast4" to phone.takeLast(4), "isCreator" to creator,
            "isParticipant" to (me != null),
            "viewerRole" to if (creator) "creator" else if (me != null) "participant" else "none",
            "participantKey" to me?.participantKey, "participantName" to me?.name, "participantRole" to me?.role,
            "isRecorder" to (me?.isRecorder == true), "canViewAll" to (creator || me?.isRecorder == true),
            "canConfirmOwn" to (me != null), "myPendingCount" to mine.count { it.status != "confirmed" },
            "myConfirmedCount" to mine.count { it.status == "confirmed" }, "myRecordCount" to mine.size,
        )
        val chain = obj(
            "participants" to participants.map { it.toJson() }, "records" to records.map { it.toJson() },
            "sources" to sources, "allConfirmed" to records.all { it.status == "confirmed" },
            "pendingCount" to records.count { it.status != "confirmed" },
        )
        return obj("agreementId" to id, "listening" to chain, "viewer" to viewer)
    }
}

/** Every agreement by id, and the Idempotency-Key of each create ("phone:key" → id). */
class AgreementStore {
    val agreements = linkedMapOf<String, StubAgreement>()
    val idempotencyKeys = mutableMapOf<String, String>()

    /** The agreement [id] if [phone] may see it; otherwise 404 not_found. */
    fun find(id: String, phone: String): StubAgreement =
        agreements[id]?.takeIf { it.visibleTo(phone) } ?: throw HttpError(404, "not_found", "agreement not found")
}
