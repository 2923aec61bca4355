package com.garvolix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoding fails without sourceKey, targetKey or sourceRecordKeys; omitted fields take their
 * defaults, and conflictVersions accepts any JSON shape.
 */
@Serializable
data class ListeningSourcePayload(
    // 来源 key
    val sourceKey: String,
    // 目标类型，默认 clause
    val targetType: String = "clause",
    // 目标字段 key
    val targetKey: String,
    // 最终值
    val finalValue: String = "",
    // 来源 recordKey 列表
    val sourceRecordKeys: List<String>,
    // 推导方式，默认 direct
    val derivation: String = "direct",
    // 状态，默认 unconfirmed_core
    val status: String = "unconfirmed_core",
    // 非核心字段时的标签
    val nonCoreLabel: String? = null,
    // 冲突时的版本列表
    val conflictVersions: List<JsonElement> = emptyList()
)
