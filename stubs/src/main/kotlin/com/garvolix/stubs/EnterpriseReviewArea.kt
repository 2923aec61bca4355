// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// enterprise certification materials (upload, list, file, soft delete), appeals after a rejected
// review, and seal registration. Materials and seals are stored only; nothing verifies them.
package com.garvolix.stubs

private val MATERIAL_KINDS = listOf("business_license", "legal_rep_id", "authorization_letter", "declaration", "other")
private const val MAX_MATERIAL_BYTES = 5 * 1024 * 1024
private const val NOTICE = "（测试替身）材料仅供平台人工审核，未接第三方核验。"

/** A material's type by its content: PDF, PNG or JPEG; null for anything else. */
private fun typeOf(bytes: ByteArray): String? {
    fun starts(vararg head: Int) = bytes.size >= head.size && head.indices.all { bytes[it] == head[it].toByte() }
    return when {
        starts(0x25, 0x50, 0x44, 0x46) -> "application/pdf"
        starts(0x89, 0x50, 0x4E, 0x47) -> "image/png"
        starts(0xFF, 0xD8, 0xFF) -> "image/jpeg"
        else -> null
    }
}

fun Router.enterpriseReviewArea(state: StubState) {
    val store = state.enterprises

    /** The caller's enterprise if they are its admin; only an admin uploads, deletes and appeals. */
    fun adminsOwn(call: Call) = store.requireRole(call.account().phone, "forbidden_role", "admin")

    /** The path's material (not deleted) if it is [e]'s. */
    fun material(call: Call, e: StubEnterprise): CertMaterial {
        val m = store.enterprises.values.flatMap { it.materials }.firstOrNull { it.id == call.params["id"] && it.status != "deleted" }
            ?: throw HttpError(404, "material_not_found", "no such material")
        if (m.enterpriseId != e.id) throw HttpError(403, "cross_enterprise_forbidden", "material of another enterprise")
        return m
    }

    // Multipart "kind" and "file" → CertMaterialResponse; the type is judged by the file's content.
    post("/api/v1/enterprise/certifications/materials") { call ->
        val e = adminsOwn(call)
        val kind = call.parts["kind"]?.bytes?.toString(Charsets.UTF_8)?.trim()
        if (kind == null || kind !in MATERIAL_KINDS) throw HttpError(400, "invalid_material_kind", "unknown material kind")
        val file = call.parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: throw HttpError(400, "file_required", "file is required")
        if (file.bytes.size > MAX_MATERIAL_BYTES) throw HttpError(413, "file_too_large", "material over 5 MiB")
        val type = typeOf(file.bytes) ?: throw HttpError(415, "unsupported_material_type", "only PDF, PNG or JPEG")
        val m = CertMaterial(state.newId("mat_"), e.id, kind, file.fileName ?: "material", type, file.bytes, state.now())
        e.materials += m
        obj("material" to m.toJson(), "notice" to NOTICE)
    }

    // CertMaterialListResponse of the caller's enterprise, newest first: ?kind, ?limit.
    get("/api/v1/enterprise/certifications/materials") { call ->
        val e = store.require(call.account().phone)
        val found = e.materials.reversed().filter { m -> call.query["kind"].let { it == null || it == m.kind } }
        obj("items" to found.take(call.query["limit"]?.toIntOrNull() ?: 50).map { it.toJson() }, "total" to found.size, "notice" to NOTICE)
    }

    // The material's content as uploaded, for the app's preview.
    get("/api/v1/enterprise/certifications/materials/{id}/file") { call ->
        val m = material(call, store.require(call.account().phone))
        Raw(m.bytes, m.mimeType)
    }

    // → CertMaterialDeleteResponse: marked deleted; the content is kept.
    delete("/api/v1/enterprise/certifications/materials/{id}") { call ->
        val m = material(call, adminsOwn(call))
        m.status = "deleted"
        m.deletedAt = state.now()
        obj("ok" to true, "status" to m.status, "physicalDelete" to false, "notice" to NOTICE)
    }

    // CertAppealCreateRequest(reason, 1-500 characters) → CertAppealCreateResponse: only after a
    // rejection, and one awaiting review at a time.
    post("/api/v1/enterprise/certifications/appeal") { call ->
        val e = adminsOwn(call)
        val reason = call.required("reason").trim()
        if (reason.length > 500) throw HttpError(400, "validation_error", "reason is at most 500 characters")
        if (e.certState != "rejected") throw HttpError(409, "appeal_not_allowed", "only a rejected certification is appealed")
        if (e.appeals.any { it["status"] == toJson("pending") }) throw HttpError(409, "appeal_exists", "an appeal awaits review")
        val appeal = obj("id" to state.newId("apl_"), "status" to "pending", "reason" to reason, "createdAt" to state.now().toString())
        e.appeals += appeal
        obj("appeal" to appeal, "notice" to NOTICE)
    }

    // CertAppealListResponse: the enterprise's appeals, newest first.
    get("/api/v1/enterprise/certifications/appeals/mine") { call ->
        obj("items" to store.require(call.account().phone).appeals.reversed())
    }

    // EnterpriseSealCreateRequest → EnterpriseSealResponse: the admin registers a seal by name
    // (unverified); the enterprise's seals come with /enterprise/me.
    post("/api/v1/enterprise/seals") { call ->
        val e = store.requireRole(call.account().phone, "not_admin", "admin")
        val seal = obj(
            "id" to state.newId("seal_"), "sealName" to call.required("sealName").trim(),
            "sealType" to (call.string("sealType") ?: "registered"), "status" to "registered", "verified" to false,
        )
        e.seals += seal
        obj("seal" to seal)
    }
}
