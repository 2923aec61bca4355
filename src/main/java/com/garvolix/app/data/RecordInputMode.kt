/*
 * Serializable enum of record input modes, each carrying a Chinese label.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class RecordInputMode(val label: String) {
    TYPED("打字"),
    SYSTEM_VOICE("系统语音"),
    LOCAL_ASR("服务端语音转写");
}
