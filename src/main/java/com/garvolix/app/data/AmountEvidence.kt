/*
 * Collects amounts spoken in utterance records into candidate amounts, each keyed by its value in
 * cents and listing every place it came from, and formats cents for display or for input fields.
 * candidates walks the records in order and extracts amounts from each raw text. It labels each
 * hit as a reference price, a corrected or pre-correction figure, or the chosen version, and also
 * takes amounts from every restatement except the last when a record is revised. An optional app
 * estimate is added at the end. The object keeps no state between calls.
 */
package com.garvolix.app.data

/**
 * 把每条原话（连同它的改口版本、确认状态、人工裁决）里识别出来的金额，
 * 按金额（分）归并为候选金额，并记下每个金额的来源（纯函数、无状态）。
 *
 * 这里只做**证据归集**：金额 → 它在哪些原话里出现、当时的状态。**不在这里给金额
 * 排名、不自动选出"可信的那一个"**。
 */
object AmountEvidence {

    /** 把金额（分）写成带千分位的整元，如 `1,800,000 元`（不足一元的部分不显示）。 */
    fun display(cents: Long): String {
        // The sign is split off so only the absolute value is grouped. Everything below one yuan
        // is dropped, so -150050 cents shows as "-1,500 元".
        val sign = if (cents < 0) "-" else ""
        val abs = kotlin.math.abs(cents)
        return sign + formatWithComma(abs / 100L) + " 元"
    }

    /**
     * 适合填进输入框的金额文本（无千分位，无「元」）。
     *
     * 整元（`cents % 100 == 0`）→ `"2800000"`。
     *
     * 非整元 → `"整元.两位"`（如 `"19999.50"`）。
     */
    fun yuanInput(cents: Long): String {
        val sign = if (cents < 0) "-" else ""
        val a = kotlin.math.abs(cents)
        return if (a % 100L == 0L) {
            sign + (a / 100L).toString()
        } else {
            // Locale.ROOT keeps the digits and the dot in plain ASCII whatever the device locale,
            // so 1999950 cents gives "19999.50".
            sign + String.format(java.util.Locale.ROOT, "%d.%02d", a / 100L, a % 100L)
        }
    }

    /**
     * 把所有原话里的金额按分分组，每组记下它的来源。
     *
     * [aiCents] 不为空且大于 0 时，作为"App 从原话里估的"来源加入对应金额。
     */
    fun candidates(records: List<UtteranceRecord>, aiCents: Long? = null): List<AmountCandidate> {
        // Records the order in which amounts first appear, so the result follows the records
        // instead of map order.
        val order = mutableListOf<Long>()
        val refs = mutableMapOf<Long, MutableList<AmountSourceRef>>()

        fun add(cents: Long, ref: AmountSourceRef) {
            // The getOrPut lambda runs only the first time an amount is seen, so order holds each
            // amount once.
            val list = refs.getOrPut(cents) {
                order += cents
                mutableListOf()
            }
            // A source with the same record, label and note is skipped. An amount said twice in
            // one utterance therefore lists that utterance once.
            if (list.none { it.recordId == ref.recordId && it.label == ref.label && it.note == ref.note }) {
                list += ref
            }
        }

        records.forEachIndexed { i, r ->
            val label = "第 ${i + 1} 条 · ${r.subjectName}原话"
            val amends = r.correctionPairs // 改口前后的金额对
            val bad = amends.map { it.afterCents }.toSet() // 改口后的金额
            val old = amends.map { it.beforeCents }.toSet() // 改口前的金额
            // 人工选定为当前版本的金额
            val chosen = r.chosenAmountCents
            // The record counts as tentative if either its current text or its raw text carries
            // the marker.
            val tentative = FieldEvidence.tentativeMarker(r.current.text) || FieldEvidence.tentativeMarker(r.rawText)

            // 原话里识别出的每个金额都记下来（参考价单独标注）
            AmountExtractor.extract(r.rawText).forEach { h ->
                if (h.isReference) {
                    add(h.cents, AmountSourceRef(
                        recordId = r.id, label = label, confirmedBySpeaker = r.confirmed,
                        note = h.contextLabel ?: "参考价/估价（不是本约定的赔偿金额，未核实）",
                        versionLabel = null,
                        isReference = true,
                    ))
                } else {
                    val note = listOfNotNull(
                        when {
                            // The post-correction check runs first. An amount that is the "after"
                            // of one pair and the "before" of another gets the post-correction
                            // note.
                            h.cents in bad -> "原话里先说错、后改口的金额"
                            h.cents in old -> "原话里改口前说错的金额"
                            else -> null
                        },
                        if (tentative) "原话里说“大概/差不多”，是初步说法，不是确认版本" else null,
                    ).joinToString("；")

                    // Once a version is chosen, only the chosen amount and pre-correction amounts
                    // get a label. Post-correction amounts that were not chosen get none.
                    val versionLabel = when {
                        chosen != null && h.cents == chosen ->
                            "当前版本（第 2 版，${r.subjectName}选定为当前版本）"
                        chosen != null && h.cents in old -> "前一版（已保留）"
                        chosen == null && h.cents in bad -> "第 2 版（改口后，待确认以哪一版为准）"
                        chosen == null && h.cents in old -> "前一版（说错，已保留）"
                        else -> null
                    }
                    add(h.cents, AmountSourceRef(
                        recordId = r.id, label = label, confirmedBySpeaker = r.confirmed,
                        note = note.takeIf { it.isNotBlank() },
                        versionLabel = versionLabel,
                    ))
                }
            }

            // 改口复述的各个旧版本（最后一版除外）里说过的金额也记下来
            if (r.revised) r.restatements.dropLast(1).forEachIndexed { vi, rt ->
                AmountExtractor.extract(rt.text).forEach { h ->
                    add(h.cents, AmountSourceRef(
                        recordId = r.id, label = "第 ${i + 1} 条 · ${r.subjectName}改口复述（第 ${vi + 1} 版）",
                        confirmedBySpeaker = false,
                        note = if (h.isReference) {
                            // In older restatements a reference price keeps its context label, and
                            // every other amount is marked as retained old wording. These sources
                            // carry no version label and are never speaker-confirmed.
                            h.contextLabel ?: "参考价/估价（不是本约定的赔偿金额，未核实）"
                        } else {
                            "改口后保留的旧说法，未覆盖"
                        },
                        versionLabel = null,
                        isReference = h.isReference,
                    ))
                }
            }
        }

        // App 估出的金额也作为来源加入
        if (aiCents != null && aiCents > 0) {
            // The app estimate does not go through add, so it is not deduplicated. It joins any
            // existing sources for that amount, or becomes the last candidate if the amount is
            // new.
            val list = refs.getOrPut(aiCents) {
                order += aiCents
                mutableListOf()
            }
            list += AmountSourceRef(
                recordId = null, label = "App 从原话里估的", confirmedBySpeaker = false,
                note = "没有人确认过这个数", fromAi = true,
            )
        }

        // Every amount in order was put into refs at the same moment, so each lookup finds a list.
        return order.map { cents ->
            AmountCandidate(
                id = "amt-$cents",
                cents = cents,
                sources = refs[cents]!!.toList(),
                fromAi = refs[cents]!!.any { it.fromAi },
            )
        }
    }

    /** 原话里的金额改口都已由本人选定版本：至少选过一版，且没有哪条还待选。 */
    fun versionsChosen(records: List<UtteranceRecord>): Boolean =
        records.any { it.chosenAmountCents != null } && records.none { it.needsAmountVersionChoice }

    /** 候选里去掉参考数后还剩几个**不同的**金额。 */
    fun distinctCount(candidates: List<AmountCandidate>): Int = candidates.filter { !it.isReference }.map { it.cents }.distinct().size

    private fun formatWithComma(value: Long): String {
        // 固定英文千分位（1,234,567），不受设备 locale 影响。
        val raw = value.toString()
        // Three digits or fewer need no separator.
        if (raw.length <= 3) return raw
        val sb = StringBuilder()
        // The leading group takes the leftover digits. 1234567 has 7 digits, so i starts at 1 and
        // the result is "1" then ",234" then ",567".
        var i = raw.length % 3
        if (i > 0) sb.append(raw, 0, i)
        while (i < raw.length) {
            // With 6 digits i starts at 0, so sb is still empty at the first group and no leading
            // comma is written.
            if (sb.isNotEmpty()) sb.append(',')
            sb.append(raw, i, i + 3)
            i += 3
        }
        return sb.toString()
    }
}
