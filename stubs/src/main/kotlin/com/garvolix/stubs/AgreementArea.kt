// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// agreements — create, list, read, clause edits, the listening chain — and the AI stand-ins the
// draft calls: a rule-based draft from the text sent, and no speech transcription.
package com.garvolix.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

private val PHONE = Regex("1\\d{10}")

/** The in-person confirmation on one phone is for small amounts only: at most ¥5,000. */
private const val IN_PERSON_CAP_CENTS = 500_000L

fun Router.agreementArea(state: StubState) {
    val store = state.agreements

    // The documents the account may see join its export; deleting the account removes those it made.
    state.exportParts += { account ->
        mapOf("agreements" to store.agreements.values.filter { it.visibleTo(account.phone) }.map { it.toJson() })
    }
    state.deleteParts += { account ->
        store.agreements.values.removeIf { it.initiatorPhone == account.phone }
        store.idempotencyKeys.values.removeIf { it !in store.agreements }
    }

    // CreateAgreementRequest → CreateAgreementResponse. A repeated Idempotency-Key of the same
    // account answers the agreement it made the first time.
    post("/api/v1/agreements") { call ->
        val account = call.account()
        val key = call.header("Idempotency-Key")?.let { account.phone + ":" + it }
        key?.let { store.idempotencyKeys[it] }?.let { id ->
            val a = store.agreements.getValue(id)
            return@post obj("agreement" to a.toJson(), "agreementId" to a.id)
        }
        val space = call.string("space") ?: "personal"
        if (space !in listOf("personal", "enterprise")) throw HttpError(400, "validation_error", "unknown space")
        val amount = call.long("amountCents")?.takeIf { it >= 0 }
            ?: throw HttpError(400, "validation_error", "amountCents must be a whole number ≥ 0")
        val signingMode = call.string("signingMode") ?: "remote"
        if (signingMode !in listOf("remote", "in_person")) throw HttpError(400, "validation_error", "unknown signingMode")
        if (signingMode == "in_person" && amount > IN_PERSON_CAP_CENTS) {
            throw HttpError(422, "in_person_amount_cap", "金额超过当面确认适用范围（≤5,000 元），请改用远程确认。")
        }
        val phone = call.string("counterpartyPhone")?.takeIf { it.isNotBlank() }
        if (phone != null && !PHONE.matches(phone)) throw HttpError(400, "validation_error", "counterpartyPhone must be 11 digits")
        val a = StubAgreement(state.newId("ag_"), account.phone, space, state.now()).apply {
            docKind = call.string("docKind") ?: docKind
            tier = call.string("tier")
            title = call.required("title")
            reason = call.required("reason")
            amountCents = amount
            occurredOn = call.required("occurredOn")
            startDate = call.string("startDate")
            endDate = call.string("endDate")
            method = call.string("method") ?: method
            initiatorAlias = call.string("initiatorAlias")
            counterparty = call.required("counterparty")
            counterpartyPhone = phone
            this.signingMode = signingMode
            clauses = call.body["clauses"] as? JsonArray ?: emptyList()
            retentionDays = call.long("retentionDays")?.toInt() ?: retentionDays
        }
        store.agreements[a.id] = a
        key?.let { store.idempotencyKeys[it] = a.id }
        obj("agreement" to a.toJson(), "agreementId" to a.id)
    }

    // AgreementList of what the caller may see, newest first: ?space (all, personal, enterprise),
    // ?status, ?q (in title, reason, counterparty), ?limit, ?offset.
    get("/api/v1/agreements") { call ->
        val phone = call.account().phone
        val space = call.query["space"] ?: "all"
        val status = call.query["status"]
        val q = call.query["q"]
        val limit = call.query["limit"]?.toIntOrNull() ?: 20
        val offset = call.query["offset"]?.toIntOrNull() ?: 0
        val found = store.agreements.values.reversed().filter { a ->
            a.visibleTo(phone) && (space == "all" || a.space == space) && (status == null || a.status == status) &&
                (q == null || listOf(a.title, a.reason, a.counterparty).any { q in it })
        }
        obj(
            "items" to found.drop(offset).take(limit).map { it.toJson() },
            "total" to found.size, "limit" to limit, "offset" to offset,
        )
    }

    get("/api/v1/agreements/{id}") { call ->
        store.find(call.params.getValue("id"), call.account().phone).detailJson()
    }

    // UpdateClausesRequest → UpdateClausesResponse: the initiator replaces the clauses of an
    // unfinished agreement; a concessionRecord sent with them joins the concession history.
    patch("/api/v1/agreements/{id}/clauses") { call ->
        val a = initiatorsOwn(store, call)
        if (a.status == "completed") throw HttpError(409, "already_completed", "agreement is completed")
        a.clauses = call.body["clauses"] as? JsonArray ?: throw HttpError(400, "validation_error", "clauses is required")
        (call.body["concessionRecord"] as? JsonObject)?.let { a.concessionHistory += it }
        a.updatedAt = state.now()
        obj("agreement" to a.toJson())
    }

    // ListeningSaveRequest → ListeningResponse: the initiator puts the whole chain (participants
    // with their phones, records with their versions, sources); every record starts unconfirmed.
    put("/api/v1/agreements/{id}/listening") { call ->
        val a = initiatorsOwn(store, call)
        val participants = call.objects("participants").map { p ->
            val phone = p.str("boundPhone")
            if (!PHONE.matches(phone)) throw HttpError(400, "validation_error", "boundPhone must be 11 digits")
            ListeningParticipant(
                p.str("participantKey"), p.str("name"), p.str("role"),
                (p["isRecorder"] as? JsonPrimitive)?.booleanOrNull == true, phone,
            )
        }
        if (participants.map { it.boundPhone }.toSet().size != participants.size) {
            throw HttpError(400, "validation_error", "each participant needs a phone of their own")
        }
        val keys = participants.map { it.participantKey }.toSet()
        val now = state.now()
        val records = call.objects("records").map { r ->
            if (r.str("subjectParticipantKey") !in keys) throw HttpError(400, "validation_error", "record of no participant")
            ListeningRecord(
                r.str("recordKey"), r.str("subjectParticipantKey"), r.str("subjectName"), r.str("saidByParticipantKey"),
                r.str("saidByName"), r.str("source"), (r["inputMode"] as? JsonPrimitive)?.content ?: "typed", r.str("rawText"),
            ).apply {
                (r["versions"] as? JsonArray).orEmpty().forEach { v ->
                    val o = v.jsonObject
                    versions += obj(
                        "versionIndex" to ((o["versionIndex"] as? JsonPrimitive)?.intOrNull ?: versions.size),
                        "text" to o.str("text"), "savedByName" to (o["savedByName"] as? JsonPrimitive)?.content,
                        "createdAt" to now.toString(),
                    )
                }
            }
        }
        a.participants.clear()
        a.participants += participants
        a.records.clear()
        a.records += records
        a.sources = call.objects("sources")
        a.updatedAt = now
        a.listeningJson(call.account().phone)
    }

    get("/api/v1/agreements/{id}/listening") { call ->
        val phone = call.account().phone
        store.find(call.params.getValue("id"), phone).listeningJson(phone)
    }

    // AiDraftRequest(text) → AiDraftResponse, by plain rules over the text: the first sentence is
    // the title, each sentence a clause, the first "N 元/块" the amount, a known payment word the
    // method; what the text doesn't say comes back as a question.
    post("/api/v1/ai/draft") { call ->
        call.account()
        val text = call.required("text").trim()
        val sentences = text.split(Regex("[。；;！!？?\\n]+")).map { it.trim() }.filter { it.isNotEmpty() }
        val amount = Regex("(\\d+(?:\\.\\d{1,2})?)\\s*[元块]").find(text)?.groupValues?.get(1)
            ?.toBigDecimal()?.movePointRight(2)?.toLong()
        val method = listOf("微信" to "微信转账", "支付宝" to "支付宝", "现金" to "现金", "银行" to "银行转账")
            .firstOrNull { it.first in text }?.second
        val date = Regex("\\d{4}-\\d{2}-\\d{2}").find(text)?.value
        val questions = listOfNotNull(
            "金额是多少？".takeIf { amount == null },
            "用什么方式付款？".takeIf { method == null },
        )
        val result = obj(
            "title" to sentences.firstOrNull().orEmpty().take(20),
            "reason" to text.take(300),
            "amountCents" to amount,
            "occurredOn" to date,
            "method" to method,
            "questions" to questions,
            "confidence" to "low",
            "provider" to "stub",
            "disclaimer" to "（测试替身）按简单规则从原话整理，仅供核对。",
            "clauses" to sentences.mapIndexed { i, s ->
                obj("id" to "ai-${i + 1}", "title" to "第${i + 1}条", "content" to s, "source" to "ai")
            },
        )
        obj("kind" to "draft", "result" to result)
    }

    // TranscribeRequest → no transcription here: the stand-in can't turn audio into words.
    post("/api/v1/ai/transcribe") { call ->
        call.account()
        call.required("audioBase64")
        throw HttpError(422, "transcribe_unavailable", "本地替身服务不提供语音识别，请直接打字。")
    }
}

/** The agreement of the path if the caller made it: 404 when they can't see it, 403 when it isn't theirs. */
private fun initiatorsOwn(store: AgreementStore, call: Call): StubAgreement {
    val phone = call.account().phone
    val a = store.find(call.params.getValue("id"), phone)
    if (a.initiatorPhone != phone) throw HttpError(403, "forbidden", "only the initiator may change this agreement")
    return a
}

/** The objects of the body's array [name] (none when it is missing). */
private fun Call.objects(name: String): List<JsonObject> =
    (body[name] as? JsonArray).orEmpty().map { it as? JsonObject ?: throw HttpError(400, "validation_error", "$name holds objects") }

/** A string field that must be there, or a 400 validation_error. */
private fun JsonObject.str(name: String): String =
    (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw HttpError(400, "validation_error", "$name is required")
