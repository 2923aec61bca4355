/*
 * Holds one clause of a draft with its text, where it came from and an optional concession label;
 * confirmedSource is true only for the two confirmed source kinds, so any other kind counts as
 * unconfirmed.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DraftClause(
    val id: String,
    val title: String,
    val content: String,
    /**
     * 来源状态。旧本地数据(未写该字段)反序列化时默认 [SourceKind.APP_INFERRED],
     * 即「未确认」一侧,不会把旧数据当作已确认。
     */
    val sourceKind: SourceKind = SourceKind.APP_INFERRED,
    val sourceText: String = "来源：App 整理，待确认",
    val recordId: String? = null,
    val editedByUser: Boolean = false,
    /**
     * 本轮对方让步标签,随条款一起保存;对方本轮没有让步时为 null。
     */
    val concessionLabel: String? = null
) {
    /** 来源是否已确认(原文确认或转述确认)。 */
    val confirmedSource: Boolean
        get() = sourceKind == SourceKind.ORIGINAL_CONFIRMED || sourceKind == SourceKind.RELAYED_CONFIRMED
}
