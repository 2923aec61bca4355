/*
 * Scans confirmed utterance records with fixed keyword and regex matching to produce
 * payment-method candidates and deadline evidence clauses. Method keywords map to canonical names,
 * and each name is grouped with its source records. Deadline text is split into clauses, kept only
 * when it has a deadline keyword plus a month count or date, and then filtered to prefer clauses
 * without hedging words. Unconfirmed records are skipped, but labels still count them, so a label
 * gives the record's 1-based position in the full input list.
 */
package com.garvolix.app.data

/**
 * 字段证据引擎 —— 纯函数，客户端由此计算"打款方式"候选、"期限"证据。
 *
 * 本类只做机械的关键词 / 正则匹配，不做任何语义判断：
 * 它把"本人已确认的原话"里出现的支付关键词与期限句原样摘出来，
 * 作为候选 / 证据返回。
 */
object FieldEvidence {

    /** 支付关键词 → 打款方式规范名。按规范名去重，
     *  如此既让"银行卡转账"在一条原话里只产出一个候选，也让并列词
     *  （"微信支付宝"→微信、支付宝两个候选）各自保留。 */
    private val METHOD_PATTERNS: List<Pair<String, String>> = listOf(
        "银行转账" to "银行转账",
        "银行转" to "银行转账",
        "银行卡转账" to "银行转账",
        "微信转账" to "微信转账",
        "微信支付" to "微信转账",
        "微信" to "微信转账",
        "支付宝转账" to "支付宝转账",
        "支付宝" to "支付宝转账",
        "现金" to "现金",
        "刷卡" to "刷卡",
        "信用卡" to "刷卡",
    )

    /** 期限证据：含这类数字/日期的分句才视为"真正的期限承诺"。 */
    private val MONTH_REGEX = Regex("(\\d+|[零〇一二两三四五六七八九十]+)\\s*个?月")

    /** 期限证据的另一种形式：具体日期（如 2025-12-31 / 2025年6月15日）。 */
    private val DATE_REGEX = Regex("\\d{4}\\s*[-年./]\\s*\\d{1,2}")

    /** "期限"关键词（含近义词）——必须同时命中这些词才进入候选。 */
    private val DEADLINE_KEYWORD = Regex("期限|还清|还款|到期")

    /**
     * 从已确认语句里识别"打款方式"候选。
     * 去重后仍保留每条来源语句的导航引用。
     */
    fun methodCandidates(records: List<UtteranceRecord>): List<MethodCandidate> {
        // Insertion order is preserved, so candidates come out in the order their method was first
        // seen across records.
        val byMethod = LinkedHashMap<String, MutableList<MethodSourceRef>>()
        records.forEachIndexed { i, r ->
            if (!r.confirmed) return@forEachIndexed
            val text = r.current.text
            // 收集本条原话命中的规范名（同一规范名只记一次）。
            val matched = LinkedHashSet<String>()
            // Overlapping keywords collapse in the set: "微信转账" hits both "微信转账" and "微信" but
            // yields one 微信转账, while "微信支付宝" yields 微信转账 and 支付宝转账.
            for ((pattern, method) in METHOD_PATTERNS) {
                if (text.contains(pattern)) matched.add(method)
            }
            for (method in matched) {
                val list = byMethod.getOrPut(method) { mutableListOf() }
                // Keeps one reference per record id even if the input list repeats an id.
                if (list.none { it.recordId == r.id }) {
                    list.add(
                        MethodSourceRef(
                            recordId = r.id,
                            label = "第 ${i + 1} 条 · ${r.subjectName}原话（本人已确认）",
                            confirmedBySpeaker = true,
                        )
                    )
                }
            }
        }
        return byMethod.map { (method, refs) ->
            MethodCandidate(
                id = "method-${method.hashCode()}",
                method = method,
                sources = refs.toList(),
            )
        }
    }

    /**
     * 客户端计算期限证据：仅取"已确认"语句，切分子句，凡含"期限/还清/还款/到期"
     * 且含月数（或具体日期）的子句，作为证据返回。
     *
     * 这里只用机械关键词 + 正则"命中"记号，不做日期计算。
     */
    fun deadlineEvidences(records: List<UtteranceRecord>): List<DeadlineEvidence> {
        val result = mutableListOf<DeadlineEvidence>()
        records.forEachIndexed { index, r ->
            if (!r.confirmed) return@forEachIndexed
            val text = r.current.text
            // The lookbehind splits after 。；！？ and keeps the mark on the preceding clause, so
            // "三个月还清。大概吧" becomes "三个月还清。" and "大概吧"; commas do not split.
            text.split(Regex("(?<=[。；！？])")).forEach { raw ->
                val clause = raw.trim()
                if (clause.isEmpty()) return@forEach
                if (!DEADLINE_KEYWORD.containsMatchIn(clause)) return@forEach
                // "一年内还清" has a keyword but no month count or date, so it is dropped.
                if (!(MONTH_REGEX.containsMatchIn(clause) ||
                            DATE_REGEX.containsMatchIn(clause))
                ) return@forEach

                val label =
                    "第 ${index + 1} 条 · ${r.subjectName}原话（本人已确认）"
                if (result.none { it.recordId == r.id && it.text == clause }) {
                    result.add(
                        DeadlineEvidence(
                            recordId = r.id,
                            text = clause,
                            label = label,
                        )
                    )
                }
            }
        }
        // 有"确定"（无含糊标记）的期限时，只返回确定者、压制含糊者；没有
        // 确定者才兜底返回含糊的。
        val certain = result.filterNot { tentativeMarker(it.text) }
        // If every clause is hedged, for example only "大概三个月还清", the hedged list is returned
        // instead of nothing.
        return certain.ifEmpty { result }
    }

    /** 是否含含糊/犹豫标记（"大概""左右"等）。 */
    fun tentativeMarker(text: String): Boolean =
        listOf("大概", "大约", "左右", "差不多", "初步").any { text.contains(it) }

}
