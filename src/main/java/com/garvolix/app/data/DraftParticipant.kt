/*
 * Serializable draft participant whose recorder flag and phone check derive from its role and
 * phone.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * 草稿参与方快照（可序列化）：id、名称、角色与可选手机号。
 */
@Serializable
data class DraftParticipant(
    val id: String,
    val name: String,
    val role: ParticipantRole = ParticipantRole.COUNTERPARTY,
    val phone: String? = null,
) {
    val isRecorder: Boolean get() = role == ParticipantRole.INITIATOR_RECORDER
    /**
     * A null phone yields false; the phone must be a 1 followed by exactly ten digits.
     */
    val hasValidPhone: Boolean get() = phone?.matches(Regex("^1\\d{10}$")) == true
}
