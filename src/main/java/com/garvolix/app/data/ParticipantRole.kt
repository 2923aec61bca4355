/*
 * Lists three participant roles, each paired with a Chinese label.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class ParticipantRole(val label: String) {
    INITIATOR_RECORDER("本人 / 记录人"),
    COUNTERPARTY("相对方"),
    WITNESS("见证人")
}
