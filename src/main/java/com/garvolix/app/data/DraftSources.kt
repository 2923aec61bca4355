/*
 * Pure helpers that tag draft fields with where they came from and decide whether a draft may be
 * signed. Text is normalized by stripping punctuation and whitespace, then checked against
 * confirmed utterance records by containment or by the longest common run from overlapLength.
 * tagForValue, tagForCounterparty and clauseFromAi use that evidence to pick a SourceKind, and
 * fall back to APP_INFERRED or USER_INPUT when it is missing. questionsFromRecords and
 * clausesFromRecords split confirmed records into questions and clauses, and mergeAiQuestions
 * appends AI questions after the local ones. signBlockers gathers amount, question,
 * payment-method, title, reason and counterparty checks into one list, where an empty list means
 * the draft can be signed.
 */
package com.garvolix.app.data

/**
 * 来源标注 & 止损 gate（纯函数）。刻意用关键词启发式：
 * 宁可过度标"待确认"，也不把 App 整理的内容说成"已确认"。
 *
 * 默认"待确认"，除非某条已确认记录有足够原文重叠证据判已确认。
 */
object DraftSources {

    /** 文本归一化：去标点与空白，便于子串相似度。 */
    fun normalize(text: String): String =
        text.replace(Regex("[\\s，。！？、；：,.!?;:—…\"'“”‘’（）()]"), "")

    /** 归一化后两段文本的最长公共子串长度；任一归一化后为空时返回 0。 */
    fun overlapLength(a: String, b: String): Int {
        // Both inputs are normalized here, so punctuation and spacing never affect the run length;
        // a is walked in the outer loop and b in the inner one.
        val shorter = normalize(a)
        val longer = normalize(b)
        if (shorter.isEmpty() || longer.isEmpty()) return 0
        var best = 0
        // Single-row dynamic programming: dp[j] is the length of the common run that ends at
        // a[i-1] and b[j-1]. Example: "abcd" against "xbcy" gives dp=1 at the 'b' pair, then 2 at
        // the 'c' pair, so best=2.
        val dp = IntArray(longer.length + 1)
        for (i in 1..shorter.length) {
            var prev = 0
            for (j in 1..longer.length) {
                // The old dp[j] must be saved before it is overwritten, because it is the diagonal
                // value (previous row, j) that the next column j+1 needs as prev.
                val cur = dp[j]
                if (shorter[i - 1] == longer[j - 1]) {
                    dp[j] = prev + 1
                    if (dp[j] > best) best = dp[j]
                } else {
                    // A mismatch resets the run to 0, so this measures a contiguous substring, not
                    // a subsequence.
                    dp[j] = 0
                }
                prev = cur
            }
        }
        return best
    }

    /** value 是否能在某条已确认记录的原文里取到足够重叠证据。 */
    private fun matchesRecord(value: String, record: UtteranceRecord): Boolean {
        // Unconfirmed records never count as evidence, whatever their text.
        if (!record.confirmed) return false
        val v = normalize(value)
        if (v.isEmpty()) return false
        val r = normalize(record.current.text)
        // Containment in either direction matches once the contained text has at least 3
        // characters; one or two characters, or a record with no text left, are too little
        // evidence. The 8-character run below applies otherwise.
        if (minOf(v.length, r.length) >= 3 && (r.contains(v) || v.contains(r))) return true
        // Otherwise a shared run of at least 8 normalized characters is needed. A 10-character
        // value that shares 8 characters with the record matches, but a value shorter than 8
        // characters can only match through containment.
        return overlapLength(value, record.current.text) >= 8
    }

    /** 把 value 映射到来源标签。 */
    fun tagForValue(value: String, records: List<UtteranceRecord>, inferred: Boolean): SourceTag {
        // A blank value is NEEDS_CONFIRM before any record is looked at, so the inferred flag does
        // not affect it.
        if (value.isBlank()) {
            return SourceTag(SourceKind.NEEDS_CONFIRM, "来源：还没填 / 没听到")
        }
        // Matches keep list order. The first match alone decides whether the tag is relayed or
        // original, while every match is listed in details.
        val matched = records.filter { it.confirmed && matchesRecord(value, it) }
        if (matched.isNotEmpty()) {
            val first = matched.first()
            val who = if (first.isRelayed) "${first.subjectName}（记录人转述，本人已确认）"
            else "${first.subjectName}原话（本人已确认）"
            return SourceTag(
                kind = if (first.isRelayed) SourceKind.RELAYED_CONFIRMED else SourceKind.ORIGINAL_CONFIRMED,
                text = "来源：$who",
                details = matched.map { recordDetail(records, it) },
            )
        }
        // inferred is consulted only when no confirmed record backs the value.
        if (inferred) {
            return SourceTag(
                kind = SourceKind.APP_INFERRED,
                text = "来源：App 整理，待确认",
                details = listOf("App 按原话概括，没有经过任何一方逐字确认。"),
            )
        }
        return SourceTag(
            kind = SourceKind.USER_INPUT,
            text = "来源：记录人填写，还没有本人确认",
            details = listOf("这是记录人手动填的，原话里没有逐字说过。"),
        )
    }

    private fun recordDetail(records: List<UtteranceRecord>, r: UtteranceRecord): String {
        // The number shown is the record's 1-based position in the full list, unconfirmed records
        // included. With duplicate ids, the first occurrence wins.
        val idx = records.indexOfFirst { it.id == r.id }
        val kind = if (r.isRelayed) "（记录人转述，本人已确认）" else "本人原话"
        return "第 ${idx + 1} 条 · ${r.subjectName}$kind：${r.current.text}"
    }

    /** 相对方显示名归属标签。 */
    fun tagForCounterparty(
        name: String,
        participants: List<DraftParticipant>,
        records: List<UtteranceRecord>,
        inferred: Boolean
    ): SourceTag {
        if (name.isBlank()) {
            return SourceTag(SourceKind.NEEDS_CONFIRM, "来源：还没定相对方是谁")
        }
        // An exact trimmed name is tried first. Then any non-recorder whose name appears inside
        // the given name is accepted, so "张三先生" resolves to a participant named "张三". The recorder
        // is never treated as the counterparty.
        val p = participants.firstOrNull { !it.isRecorder && it.name.trim() == name.trim() }
            ?: participants.firstOrNull { !it.isRecorder && name.contains(it.name) }
                ?: return if (inferred) {
                SourceTag(
                    SourceKind.APP_INFERRED, "来源：App 整理，待确认",
                    listOf("App 从对话里猜的称呼，对方没有确认过自己的名字。")
                )
            } else {
                SourceTag(
                    SourceKind.USER_INPUT, "来源：记录人填写，对方尚未确认",
                    listOf("对方没有在对话里确认过这个称呼。")
                )
            }
        // All of the participant's records are counted here, confirmed or not; the split into
        // confirmed records is what separates the three outcomes below.
        val mine = records.filter { it.subjectId == p.id }
        val confirmedMine = mine.filter { it.confirmed }
        return when {
            mine.isEmpty() -> SourceTag(
                SourceKind.NEEDS_CONFIRM, "来源：对方尚未确认（还没说过话）",
                listOf("${p.name} 还没在 App 里说过并确认过任何一句自己的话。")
            )
            confirmedMine.isEmpty() -> SourceTag(
                SourceKind.NEEDS_CONFIRM, "来源：对方尚未确认",
                listOf("${p.name} 有 ${mine.size} 条原话还没由本人确认。")
            )
            else -> SourceTag(
                SourceKind.ORIGINAL_CONFIRMED,
                "来源：${p.name}本人在对话里确认过自己的话（${confirmedMine.size} 条）",
                confirmedMine.map { recordDetail(records, it) }
            )
        }
    }

    /**
     * 从已确认的原话记录里构建问题清单。
     * - 切三级分隔：句号/感叹号 → 问号 → 去前置垫词
     */
    fun questionsFromRecords(records: List<UtteranceRecord>): List<DraftQuestion> {
        val out = mutableListOf<DraftQuestion>()
        // 归一化后的已见问题集合，用于去重
        val seen = mutableListOf<String>()

        // i counts every record, including skipped ones, so source labels use the same numbering
        // as recordDetail.
        for ((i, record) in records.withIndex()) {
            if (!record.confirmed) continue
            val text = record.current.text
            if (!text.contains('？') && !text.contains('?')) continue

            // 第一级：按句号/感叹号切成句群
            val sentences = Regex("(?<=[。！!])").split(text)
            for (sentence in sentences) {
                // 第二级：句群内逐个问号切分
                val parts = Regex("(?<=[？?])").split(sentence)
                for (part in parts) {
                    // 第三级：去前置垫词
                    val cleaned = trimQuestionPreamble(part.trim())
                    if (cleaned.isEmpty()) continue
                    // Pieces without a question mark are statements inside a question record and
                    // are not kept as questions.
                    if (!cleaned.contains('？') && !cleaned.contains('?')) continue

                    // 跨问题去重：归一化后完全相同 或 子串包含
                    val normalized = normalize(cleaned)
                    if (normalized.isEmpty()) continue
                    // Exact equality always counts as a duplicate. Containment counts only when
                    // both normalized texts have at least 8 characters, so short questions dedupe
                    // only on an exact match.
                    val isDup = seen.any { existing ->
                        existing == normalized ||
                        (normalized.length >= 8 && existing.length >= 8 &&
                            (existing.contains(normalized) || normalized.contains(existing)))
                    }
                    if (isDup) continue
                    seen.add(normalized)

                    // The id comes from the output size, so ids run q-1, q-2 and so on across all
                    // records, not per record.
                    out.add(
                        DraftQuestion(
                            id = "q-${out.size + 1}",
                            text = cleaned,
                            sourceLabel = "来源：第 ${i + 1} 条 · ${record.subjectName}原话（本人已确认说过这句）",
                        )
                    )
                }
            }
        }
        return out
    }

    // 前置垫词表，逐次剥离。
    private val questionPreambles = listOf(
        "还有，", "还有", "另外，", "另外", "我这边补：", "我这边补",
        "金额/期限对，", "金额期限对，",
        "你先等等，我插一句。", "你先等等，",
        "打断一下，",
        "我再补一句，", "再补一点，",
    )

    /** 逐次剥离前置垫词。 */
    fun trimQuestionPreamble(raw: String): String {
        var result = raw.trim()
        var changed = true
        // The whole table is rescanned until a pass strips nothing, so stacked lead-ins such as
        // "另外，还有，…" are all removed.
        while (changed) {
            changed = false
            // Table order matters: "还有，" is tried before "还有". Trimming removes only whitespace,
            // so stripping the shorter form first would leave the full-width comma at the front.
            for (prefix in questionPreambles) {
                if (result.startsWith(prefix)) {
                    result = result.removePrefix(prefix).trim()
                    changed = true
                }
            }
        }
        return result
    }

    /**
     * 从已确认的原话记录构建文书草稿条款。
     *
     * 每条 record 各产出 1 条 clause：
     *   - clause.id        = "orig-${record.id}"
     *   - clause.title     = "第 N 条 · ${subjectName}（原话）" 或 "（转述）"
     *   - clause.content   = record.current.text（截到 500 字）
     *   - clause.sourceKind = ORIGINAL_CONFIRMED（本人已确认）/ RELAYED_CONFIRMED（转述·已确认）
     *   - clause.recordId        = record.id
     *
     * 跳过：未确认记录、问句记录（提问句子归 questionsFromRecords）、空白记录
     */
    fun clausesFromRecords(records: List<UtteranceRecord>): List<DraftClause> {
        val out = mutableListOf<DraftClause>()
        for ((i, record) in records.withIndex()) {
            if (!record.confirmed) continue
            val text = record.current.text
            // 问句记录归 questionsFromRecords，不在条款里硬塞
            if (text.contains('？') || text.contains('?')) continue
            if (text.isBlank()) continue

            val sourceKind = if (record.isRelayed) SourceKind.RELAYED_CONFIRMED
                             else SourceKind.ORIGINAL_CONFIRMED
            val friendlyRef = if (record.isRelayed)
                "第 ${i + 1} 条 · 记录人替${record.subjectName}转述（${record.subjectName}本人已确认）"
            else
                "第 ${i + 1} 条 · ${record.subjectName}原话（本人已确认）"

            out += DraftClause(
                id              = "orig-${record.id}",
                title           = "第 ${i + 1} 条 · ${record.subjectName}${if (record.isRelayed) "（转述）" else "（原话）"}",
                content         = text.take(500),                // 上限 500 字
                sourceKind      = sourceKind,
                sourceText      = "来源：$friendlyRef",
                recordId        = record.id,
            )
            // The loop stops once 12 clauses exist, so later confirmed records are ignored.
            if (out.size >= 12) break                     // 最多 12 条
        }
        return out
    }

    /**
     * 把 AI 给出的条款映射为 DraftClause：
     *   1. content 与某条已确认原话重叠 overlapLength >= 8 → 标已确认
     *   2. 否则 → 标"来源：App 整理，待确认"
     */
    fun clauseFromAi(
        title: String,
        content: String,
        records: List<UtteranceRecord>
    ): DraftClause {
        // 检查是否与已确认原话重叠
        val matchedRecord = records.firstOrNull { r ->
            if (!r.confirmed) return@firstOrNull false
            // The first confirmed record with a run of at least 8 wins. Unlike matchesRecord,
            // there is no containment check, so content under 8 normalized characters always ends
            // up APP_INFERRED.
            overlapLength(content, r.current.text) >= 8
        }
        // Both branches derive the id from title.hashCode(), so two AI clauses with the same title
        // get the same id.
        return if (matchedRecord != null) {
            // 已确认途径
            DraftClause(
                id              = "ai-${title.hashCode()}",
                title           = title.take(60),
                content         = content.take(500),
                sourceKind      = if (matchedRecord.isRelayed) {
                    SourceKind.RELAYED_CONFIRMED
                } else {
                    SourceKind.ORIGINAL_CONFIRMED
                },
                sourceText      = "来源：和第 ${records.indexOfFirst { it.id == matchedRecord.id } + 1} 条 · " +
                                  "${matchedRecord.subjectName}已确认的原话对得上",
                recordId        = matchedRecord.id,
            )
        } else {
            // 未找到已确认证据，标"来源：App 整理，待确认"
            DraftClause(
                id              = "ai-${title.hashCode()}",
                title           = title.take(60),
                content         = content.take(500),
                sourceKind      = SourceKind.APP_INFERRED,
                sourceText      = "来源：App 整理，待确认",
            )
        }
    }

    /**
     * 合并 AI 问题与规则 fallback 问题。
     * - 规则问题（local）保留顺序不变
     * - AI 问题追加在后面，但跳过与已有问题重叠达到 min(8, 两者归一化长度) 的条目（视同重复）
     * - AI 问题来源标签统一为 "来源：App 整理，待确认"
     */
    fun mergeAiQuestions(
        local: List<DraftQuestion>,
        aiQuestions: List<String>
    ): List<DraftQuestion> {
        // Local questions stay first and unchanged. AI questions are compared against everything
        // already in result, including earlier AI additions.
        val result = local.toMutableList()

        for (aiText in aiQuestions) {
            val trimmed = aiText.trim()
            if (trimmed.isEmpty()) continue

            // 与已有问题重叠足够多则视为重复，跳过
            val isDup = result.any { existing ->
                overlapLength(trimmed, existing.text) >= minOf(8, normalize(trimmed).length, normalize(existing.text).length)
            }
            // The threshold is min(8, both normalized lengths). An AI "价格？" (normalized "价格",
            // length 2) is a duplicate of any existing question that contains "价格", because a run
            // of 2 reaches the threshold of 2.
            if (isDup) continue

            // The id number counts the local questions too, so after three local questions the
            // first AI question becomes ai-q-4.
            result.add(
                DraftQuestion(
                    id = "ai-q-${result.size + 1}",
                    text            = trimmed,
                    sourceLabel     = "来源：App 整理，待确认（没有人确认过这是还没解决的问题）",
                    true,
                )
            )
        }
        return result
    }

    /** 相对方是否已本人确认。 */
    fun counterpartyConfirmed(
        name: String,
        participants: List<DraftParticipant>,
        records: List<UtteranceRecord>
    ): Boolean {
        // Only an exact trimmed name match counts here. A name that tagForCounterparty resolves
        // only by containment still returns false, which leads to the counterparty-unconfirmed
        // blocker.
        val p = participants.firstOrNull { !it.isRecorder && it.name.trim() == name.trim() } ?: return false
        return records.any { it.subjectId == p.id && it.confirmed }
    }

    // ── 问题分类 ──────────────────────────

    /** 问题三分类。 */
    enum class QuestionClass { CORE, ENTERPRISE_AUTH, NON_CORE }

    /** 企业/公司授权签署困惑词——单独归类（不算核心、不算非核心）。 */
    private val enterpriseAuthKeywords = listOf(
        "企业由谁签", "公司授权", "企业授权", "授权签署人", "需要什么授权",
    )

    /** 非核心问题过滤词。命中任一即归"非核心"，不挡生成。 */
    private val nonCoreKeywords = mutableListOf(
        "验收", "修改", "交付", "发票", "开票", "押金", "水电", "物业",
        "退租", "交付标准", "修改次数", "收益", "分成", "账号归属", "账号", "密码",
        "排期", "内容条数", "内容", "合规", "结算",
    )

    /** `docKind == "c2c_sale"` 时追加的非核心词。 */
    private val c2cSaleExtra = listOf(
        "图纸", "色板", "尺寸", "材质", "定金", "交付", "违约",
        "延期", "误差", "色差",
    )

    /**
     * 问题分类。
     * - 企业授权词 → ENTERPRISE_AUTH
     * - 非核心词 → NON_CORE（放行）
     * - 其他 → CORE（拦）
     * - `docKind=c2c_sale` 时追加一组非核心词。
     */
    fun classifyQuestion(text: String, docKind: String? = null): QuestionClass {
        val t = text.trim()
        // The enterprise check runs first, so a question with both an authorization phrase and a
        // non-core word is ENTERPRISE_AUTH. All matching is plain substring search.
        if (enterpriseAuthKeywords.any { t.contains(it) }) return QuestionClass.ENTERPRISE_AUTH
        // Only "c2c_sale" adds the extra words; null, "" and any other kind use the base list.
        val words = if (docKind == "c2c_sale") nonCoreKeywords + c2cSaleExtra else nonCoreKeywords
        if (words.any { t.contains(it) }) return QuestionClass.NON_CORE
        return QuestionClass.CORE
    }

    /** 核心阻塞问题：分类==CORE（排除企业授权、排除非核心）。docKind 影响追加词。 */
    fun blockingQuestions(questions: List<DraftQuestion>, docKind: String = ""): List<DraftQuestion> =
        questions.filter { classifyQuestion(it.text, docKind) == QuestionClass.CORE }

    /** 非核心问题：不阻塞（分类!=CORE）。docKind 影响追加词。 */
    fun nonBlockingQuestions(questions: List<DraftQuestion>, docKind: String = ""): List<DraftQuestion> =
        questions.filter { classifyQuestion(it.text, docKind) != QuestionClass.CORE }

    // ── 止损 gate ──────────────────────────────────

    /**
     * 计算阻塞项。空 = 可签字。
     */
    fun signBlockers(
        records: List<UtteranceRecord>,
        participants: List<DraftParticipant>,
        amountCandidates: List<AmountCandidate>,
        amountChoiceId: String?,
        amountManual: Boolean,
        amountYuan: String,
        questions: List<DraftQuestion>,
        counterparty: String,
        title: String,
        reason: String,
        methodCandidates: List<MethodCandidate> = emptyList(),
        methodChoiceId: String? = null,
        methodManual: Boolean = false,
        method: String = "",
        docKind: String = ""
    ): List<DraftBlocker> {
        val blockers = mutableListOf<DraftBlocker>()

        // 金额版本争议：某条记录改过口且还没选定以哪一版为准时，逐条列出，必须由用户点选。
        val amountVersionResolved = AmountEvidence.versionsChosen(records) || amountChoiceId != null || amountManual
        // Any one of the three resolutions (versions chosen in records, a picked candidate, or
        // manual entry) removes both the per-record version blockers and the conflict blocker
        // below.
        if (!amountVersionResolved) {
            // Each record still needing a version choice gets its own blocker, with an id that
            // includes the record id.
            for (r in records.filter { it.needsAmountVersionChoice }) {
                val pairs = r.correctionPairs.joinToString("、") {
                    "${AmountEvidence.display(it.beforeCents)} → ${AmountEvidence.display(it.afterCents)}"
                }
                blockers += DraftBlocker(
                    id = "amount-version-${r.id}",
                    title = "金额改过口，还没选以哪一版为准",
                    detail = "${r.subjectName}说的「$pairs」两版都在。请把手机交给${r.subjectName}本人，" +
                        "在听记录里点一下“以哪一版为准”。",
                )
            }
        }

        // 金额：缺失 / 候选冲突未裁
        val distinct = AmountEvidence.distinctCount(amountCandidates)
        // A missing amount takes precedence. The conflict blocker appears only when amount text
        // exists, for example two distinct candidates, nothing chosen and a filled amount.
        when {
            amountYuan.isBlank() -> blockers += DraftBlocker(
                id = "amount-missing", title = "金额还没定",
                detail = "原话里没有能确定的金额；还没听到就先空着，不能生成。"
            )
            distinct > 1 && !amountVersionResolved -> blockers += DraftBlocker(
                id = "amount-conflict",
                title = "金额有 $distinct 个说法，还没选以哪一版为准",
                detail = "原话里出现：${amountCandidates.joinToString("、") { it.display }}。" +
                    "App 不会替你选；请在金额区点选一个，或由说话人本人在听记录里选“以哪一版为准”。"
            )
        }

        // 核心阻塞问题：非核心问题不挡生成
        val blockingQ = blockingQuestions(questions, docKind)
        // All blocking questions form one blocker whose itemCount equals their number.
        if (blockingQ.isNotEmpty()) blockers += DraftBlocker(
            id = "open-questions", title = "还有 ${blockingQ.size} 个核心问题没确认，补齐后才能签",
            detail = blockingQ.joinToString("\n") { "· ${it.text}（${it.sourceLabel}）" },
            itemCount = blockingQ.size,
        )

        // 支付方式：候选冲突未裁
        val methodDistinct = methodCandidates.map { it.method }.distinct()
        // Candidates are compared by method string, so repeated mentions of the same method never
        // conflict. Zero or one distinct method never blocks, because there is no method-missing
        // check.
        val methodResolved = methodChoiceId != null || methodManual || method.isNotBlank()
        if (methodDistinct.size > 1 && !methodResolved) blockers += DraftBlocker(
            id = "method-conflict",
            title = "支付方式有 ${methodDistinct.size} 个说法，还没选以哪个为准",
            detail = "原话里出现：${methodDistinct.joinToString("、")}。" +
                "App 不会替你选；请在上面点选一个，或让双方确认（记录）。"
        )

        // 标题 / 事由：App 不替用户编，必须由用户填写
        if (title.isBlank()) blockers += DraftBlocker(
            id = "title-missing", title = "标题还没填",
            detail = "原话里没有现成的文书标题；请按原话概括填写（App 不替你编标题），填好才能生成。"
        )
        if (reason.isBlank()) blockers += DraftBlocker(
            id = "reason-missing", title = "核心事由还没填",
            detail = "原话里没有现成的一句话事由；请照原话概括填写（App 不替你说），填好才能生成。"
        )

        // 相对方：缺失，或还没有本人确认过自己的话
        if (counterparty.isBlank()) {
            blockers += DraftBlocker(
                id = "counterparty-missing",
                title = "还没定相对方是谁",
                detail = "先在「这份约定有谁？」里加上相对方（对方本人），不能由 App 猜一个称呼。"
            )
        } else if (!counterpartyConfirmed(counterparty, participants, records)) {
            // This branch is reached only for a non-blank name and relies on
            // counterpartyConfirmed's exact-name rule.
            blockers += DraftBlocker(
                id = "counterparty-unconfirmed",
                title = "对方尚未确认",
                detail = "「$counterparty」还没有本人确认过任何一句自己的话。请让对方本人说一段、确认后再整理。"
            )
        }
        // Blockers keep a fixed order: amount versions, amount, questions, method, title, reason,
        // counterparty.
        return blockers
    }

    /**
     * This sums itemCount rather than counting blockers, so the open-questions blocker contributes
     * one per blocking question.
     */
    fun blockerCount(blockers: List<DraftBlocker>): Int = blockers.sumOf { it.itemCount }

    /** 已逐条确认的人数（说过话且被本人确认）。 */
    fun confirmedPeople(records: List<UtteranceRecord>, participants: List<DraftParticipant>): Int =
        participants.count { p ->
            records.any { it.subjectId == p.id && it.confirmed }
        }

    // ── 草稿条款 → 对话附带条款 ──────────────

    /**
     * 把草稿条款映射为对话附带的条款：跳过标题与正文都为空的条款，至多 12 条；
     * id ≤ 40、title ≤ 60、content ≤ 500、让步说明 ≤ 60 字。App 整理的条款来源记为 "ai"，其余为 "user"。
     */
    fun toAiClauses(clauses: List<DraftClause>): List<AiClause> =
        clauses.filter { !(it.title.isBlank() && it.content.isBlank()) }
            .take(12)
            .map { clause ->
                AiClause(
                    clause.id.take(40),
                    clause.title.take(60),
                    clause.content.take(500),
                    if (clause.sourceKind == SourceKind.APP_INFERRED) "ai" else "user",
                    clause.confirmedSource,
                    clause.concessionLabel?.take(60),
                )
            }
}
