/*
 * Holds one immutable, serializable record that pairs the verbatim raw text with an ordered list
 * of app restatements, the last one being current. Flags such as confirmed, relayed and revised
 * are recomputed from stored fields on each read. Correction pairs are parsed again from the raw
 * text every time, and they decide whether an amount choice is still needed.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * 一条不可修改的记录。
 *
 * - 核心信息以 [rawText] 原样保留，[restatements] 是 App 的复述，至少要有一条。
 * - 最后一条复述是当前版本 [current]，之前的复述见 [earlierVersions]。
 */
@Serializable
data class UtteranceRecord(
    val id: String,
    /** 这段意思归属的人。 */
    val subjectId: String,
    val subjectName: String,
    /** 这段话实际说出口的人。本人原话时与 [subjectName] 相同。 */
    val saidById: String,
    val saidByName: String,
    val source: UtteranceSource,
    val rawText: String,
    val restatements: List<RestatementVersion>,
    /** 录入方式，默认为打字。 */
    val inputMode: RecordInputMode = RecordInputMode.TYPED,
    /** 确认人的名字，null 表示尚未确认。 */
    val confirmedByName: String? = null,
    val confirmedAt: Long? = null,
    /**
     * 原文里出现金额更正时，用户选定的那一版金额（分）。
     * null = 尚未选择；没有金额更正的记录不需要选择，此值保持为 null 即可。
     */
    val chosenAmountCents: Long? = null,
    val chosenAmountByName: String? = null,
    val chosenAmountAt: Long? = null,
) {
    /**
     * Building or deserializing a record with an empty list throws IllegalArgumentException here,
     * which keeps last() in current from failing.
     */
    init { require(restatements.isNotEmpty()) { "一条记录至少要有一次 App 复述" } }

    val current: RestatementVersion get() = restatements.last()
    val confirmed: Boolean get() = confirmedByName != null
    val isRelayed: Boolean get() = source == UtteranceSource.RELAYED
    val revised: Boolean get() = restatements.size > 1
    /**
     * With three restatements this returns the first two; with one it is empty.
     */
    val earlierVersions: List<RestatementVersion> get() = restatements.dropLast(1)
    val versionCount: Int get() = restatements.size

    /** 从原文中解析出来的金额更正对。 */
    val correctionPairs: List<CorrectionPair> get() = AmountExtractor.correctionPairs(rawText)
    /** 原文里有金额更正且用户尚未选定版本时，需要先做一次选择。 */
    val needsAmountVersionChoice: Boolean get() = correctionPairs.isNotEmpty() && chosenAmountCents == null

    /**
     * 展示在"说了什么"下面的那一行：
     * - 转述：「记录人 X 替 Y 转述」
     * - 本人原话：「Y · 本人原话」
     * - 其他情况，意思属于另一个人：「X 说 · 意思属于 Y」
     */
    fun spokenLabel(): String = when {
        // This is checked first, so a relay whose speaker name equals the subject name still gets
        // the relay label.
        source == UtteranceSource.RELAYED -> "记录人 $saidByName 替 $subjectName 转述"
        subjectName == saidByName -> "$subjectName · 本人原话"
        else -> "$saidByName 说 · 意思属于 $subjectName"
    }
}
