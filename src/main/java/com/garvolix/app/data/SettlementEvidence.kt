/*
 * Pulls settlement and deposit-refund facts out of confirmed utterance records by cutting each
 * record's current text into clauses and testing every clause against a separate keyword predicate
 * per field, so one clause can fill several fields. extract builds the SettlementFacts that
 * refundMethodOptions, coreBlockers and draftClauses each derive again from the same records;
 * draftClauses also accepts them ready-made. coreBlockers turns absent facts and an unresolved
 * amount, counterparty, method, title or reason into DraftBlocker entries, and an empty result
 * means the confirmation may be generated. draftClauses then assembles the clause list from the
 * chosen amount and method plus the first fact of each field. The remaining functions only map a
 * SettlementKind to fixed display text, and nothing is cached between calls.
 */
package com.garvolix.app.data

/**
 *  结算确认单 / 押金退还确认单 证据抽取
 *
 *  把确认单的「核心字段」逐条从原话里挑出来。
 *  设计原则：
 *   1. 只从「本人已确认」的原话里取。
 *   2. 抽不到的核心字段，一律返回空 —— 由 coreBlockers 拦住，绝不编一个假答案。
 *   3. declarationKey 一律 ""。
 *   4. 同一句话允许同时贡献多个字段（一句「已付 2.88 万，尾款 2 万，12/15 前付」
 *      三个字段都要），所以抽取是「逐条子句对每个字段独立判断」，不用互斥分支。
 */
object SettlementEvidence {

    /**
     * Needs a four-digit year, a separator, a one- or two-digit month, a separator and a one- or
     * two-digit day, with spaces allowed around the separators. "2026年12月15" and "2026-12-15"
     * match, but "12/15" has no year and does not, so a clause giving only month and day never
     * becomes a dueDate or refundDate fact.
     */
    private val dateRegex = Regex("""\d{4}\s*[-年./]\s*\d{1,2}\s*[-月./]\s*\d{1,2}""")

    /** 按中文标点切出子句，让每条字段独立匹配 */
    private val clauseSplit = Regex("(?<=[。；！？!?])")

    /** 收集所有已确认证据的子句：(来源记录, 子句文本, 语句序号) */
    private fun confirmedClauses(records: List<UtteranceRecord>): List<Triple<UtteranceRecord, String, Int>> {
        // Triples stay in record order and then in clause order, and extractClauses keeps the
        // first of any duplicate text, so earlier records win.
        val out = mutableListOf<Triple<UtteranceRecord, String, Int>>()
        // The index counts every record, confirmed or not, so labels number against the whole
        // list: if only records 0 and 2 are confirmed, the second one is labelled as item 3.
        records.forEachIndexed { index, record ->
            if (!record.confirmed) return@forEachIndexed
            // Only the record's current text is searched, never its earlier versions.
            val text = record.current.text
            // The split is a zero-width lookbehind, so each terminator stays on its clause and
            // full-width commas do not split. For example, "已付 2 万。尾款 1 万！" gives "已付 2 万。" and
            // "尾款 1 万！".
            text.split(clauseSplit).forEach { raw ->
                val clause = raw.trim()
                // Drops the empty tail left after a final terminator and any whitespace-only
                // pieces.
                if (clause.isNotEmpty()) out.add(Triple(record, clause, index))
            }
        }
        return out
    }

    /**
     * Converts the zero-based index to a one-based item number.
     */
    private fun label(record: UtteranceRecord, index: Int): String =
        "第 ${index + 1} 条 · ${record.subjectName}原话（本人已确认）"

    /**
     * The fact's own label is left empty, and sourceLabel plus recordId carry its provenance. When
     * the same clause text occurs twice, distinctBy in extractClauses keeps only the earliest one
     * with its source.
     */
    private fun fact(record: UtteranceRecord, clause: String, index: Int) =
        SettlementFact(label = "", text = clause, sourceLabel = label(record, index), recordId = record.id)

    /** 按谓词从已确认子句里抽取事实；同文本去重 */
    private fun extractClauses(records: List<UtteranceRecord>, predicate: (String) -> Boolean): List<SettlementFact> =
        confirmedClauses(records)
            .mapNotNull { (record, clause, idx) -> if (predicate(clause)) fact(record, clause, idx) else null }
            .distinctBy { it.text }

    /**
     * Returns the first amount AmountExtractor finds that is not flagged as a reference, in cents,
     * or null. The paid, remaining and depositAmount predicates require non-null, so a clause
     * whose only amounts are references never fills those fields.
     */
    private fun amountIn(text: String): Long? =
        AmountExtractor.extract(text).firstOrNull { !it.isReference }?.cents

    /** 从原话全量抽取 A2 + B2 所有字段（不区分类型，上层按需取用） */
    fun extract(records: List<UtteranceRecord>): SettlementFacts = SettlementFacts(
        // ── A2 货款结算 ──
        batch = extractClauses(records) { it.contains("批次") || it.contains("供货") },
        reconciliation = extractClauses(records) { it.contains("对账") || it.contains("历史单据") || it.contains("不重复计算") },
        paid = extractClauses(records) { (it.contains("已付") || it.contains("已经付")) && amountIn(it) != null },
        remaining = extractClauses(records) { (it.contains("剩余") || it.contains("余款") || it.contains("尾款")) && amountIn(it) != null },
        dueDate = extractClauses(records) { dateRegex.containsMatchIn(it) && (it.contains("前付清") || it.contains("前结清") || it.contains("到期")) },
        // ── B2 押金退还 ──
        depositAmount = extractClauses(records) { (it.contains("押金原额") || it.contains("押金")) && amountIn(it) != null },
        depositBasis = extractClauses(records) { it.contains("验收") || it.contains("无损坏") || it.contains("全额退还") },
        refundDate = extractClauses(records) { dateRegex.containsMatchIn(it) && (it.contains("退款日期") || it.contains("退款时间") || it.contains("退回")) },
        refundMethod = extractClauses(records) { it.contains("原路退回") || it.contains("原路") || it.contains("退回租客") || it.contains("退回账户") },
        scope = extractClauses(records) { it.contains("只结清押金") || it.contains("只确认") || it.contains("另行协商") || it.contains("其他争议") || it.contains("不改变") },
        escalation = extractClauses(records) { it.contains("退货") || it.contains("扣款") || it.contains("水电") || it.contains("损坏赔偿") || it.contains("扣") }
    )

    // ══════════════════════════════════════════════════════════════
    //  A2 / B2 非核心事项的展示与推荐补充
    //  这些事项缺省不阻断完成，只展示「未写明（推荐补充）」。
    // ══════════════════════════════════════════════════════════════

    /** A2/B2 非核心事项：固定问题与展示文案 */
    fun nonCoreItems(kind: SettlementKind, facts: SettlementFacts): List<SettlementNonCoreItem> = when (kind) {
        // Only 退货 or 扣款 in an escalation fact counts here; the same test in coreBlockers adds a
        // blocker, so this note and that blocker appear together.
        SettlementKind.GOODS -> {
            val escalated = facts.escalation.any { "退货" in it.text || "扣款" in it.text }
            listOf(
                SettlementNonCoreItem("有没有退货或扣款？",
                    // 若原话提到退货/扣款，提示需双方确认后再完成
                    if (escalated) "原话里提到，需双方确认后再完成（可能影响结算金额）"
                    else "未写明（推荐补充）；不影响本期对账结果确认"),
                SettlementNonCoreItem("凭证/送货单/对账单是否关联？", "未上传/未核验")
            )
        }
        // The facts are not consulted here, so deposit drafts always get these same three items
        // whatever the records say.
        SettlementKind.DEPOSIT -> {
            listOf(
                // 水电/损坏若导致退还金额变化，属核心冲突，已在阻断层处理；此处仅作展示
                SettlementNonCoreItem("水电燃气是否结清？", "未写明（推荐补充）；不影响押金退还确认"),
                SettlementNonCoreItem("钥匙/门禁是否已交还？", "未写明（推荐补充）；不影响押金退还确认"),
                SettlementNonCoreItem("验收单/转账记录是否关联？", "未上传/未核验")
            )
        }
    }

    /** A2/B2 完成页标题 */
    fun completionTitle(kind: SettlementKind): String = when (kind) {
        // The when has no else branch, so a new SettlementKind value will not compile until every
        // function here handles it.
        SettlementKind.GOODS -> "结算确认已生成（双方已确认（记录））"
        SettlementKind.DEPOSIT -> "押金退还确认已生成（双方已确认（记录））"
    }

    /** A2/B2 完成页底部提示 */
    fun completionNotes(kind: SettlementKind): List<String> = when (kind) {
        SettlementKind.GOODS -> listOf("已付/剩余按原话分列记录；本确认只确认本期对账结果，其他事项以原话为准。")
        SettlementKind.DEPOSIT -> listOf("本确认只结清押金；其他争议、费用与房屋损坏不在此确认范围内。")
    }

    /** A2/B2 initiator 确认按钮文案 */
    fun initiatorConfirmLabel(kind: SettlementKind): String = when (kind) {
        SettlementKind.GOODS -> "确认以上结算结果（付款人本人操作）"
        SettlementKind.DEPOSIT -> "确认已退还押金（退款方本人操作）"
    }

    /**
     * B2 退款方式可选项。
     *
     * 退款方式拆成「退回路径」+「原支付方式」两部分，只产出**可选项**，不替用户拍板：
     *  - 退回路径来自原话：提到「原路」才有路径，原话写了「租客账户」时标成「原路退回（租客账户）」；
     *  - 原支付方式来自方式候选(methodCandidates)。
     * 有退回路径时按每个支付方式组合出选项（没有支付方式时给一条「原支付方式未写明」），
     * 另外每个支付方式再单独给一条「未写退回路径」的选项；最后按 label 去重。
     */
    fun refundMethodOptions(
        records: List<UtteranceRecord>,
        methodCandidates: List<MethodCandidate>
    ): List<RefundMethodOption> {
        // Re-runs extraction over all records rather than taking facts from the caller.
        val facts = extract(records)
        // 1) 退回路径：去重原话文本后归类
        val refundTexts = facts.refundMethod.map { it.text }.distinct()
        // Any refund-method text containing "原路" counts, and it alone decides whether any
        // path-based option is offered.
        val hasOriginal = refundTexts.any { "原路退回" in it || "原路" in it }
        // Only used to test for "租客账户"; it is the first qualifying text, so a later text naming
        // the account is not seen.
        val refundAccount = refundTexts.firstOrNull { "账户" in it || "原路" in it }
        // 原话没提到原路时不给退回路径
        val refundPath = if (hasOriginal) {
            // For example, the single text "押金原路退回租客账户。" gives hasOriginal true and refundAccount
            // that text, so the path becomes "原路退回（租客账户）".
            if (refundAccount != null && "租客账户" in refundAccount) "原路退回（租客账户）" else "原路退回"
        } else null

        // 2) 原支付方式：来自方式候选
        val payMethods = methodCandidates.map { it.method }.distinct()

        // 3) 排列组合：退回路径 × 原支付方式
        val res = mutableListOf<RefundMethodOption>()
        // Without a path mention, only the payment-only options from the later loop are produced.
        if (hasOriginal) {
            for (pm in payMethods) {
                // 「原路退回」是独立选择；无论哪种支付方式都带「原路退回」前缀，不把支付方式折成账户形态。
                val label = if (refundPath?.contains("账户") == true) "原路退回（租客账户，$pm）"
                else "原路退回（$pm）"
                // The id embeds the method: with path "原路退回（租客账户）" and method "转账", the label is
                // "原路退回（租客账户，转账）" and the id is "refund-original-转账".
                res += RefundMethodOption("refund-original-$pm", label,
                    "来源：原话里的退回路径“${refundPath}”＋原支付方式“$pm”", pm, refundPath)
            }
            // Path-only fallback so a stated path is still selectable when no payment method was
            // heard.
            if (payMethods.isEmpty()) res += RefundMethodOption("refund-original",
                "${refundPath}（原支付方式未写明）",
                "来源：原话里的退回路径“${refundPath}”；原支付方式未写明",
                null, refundPath)
        }
        // Added whether or not a path exists, so the user can always choose a method alone. These
        // options come after the path options in the list.
        for (pm in payMethods) {
            res += RefundMethodOption("payment-only-$pm", "${pm}（未写退回路径）",
                "来源：原话里的原支付方式“$pm”；退回路径未写明", pm)
        }
        // distinctBy keeps the first option for each label, preserving the path-first order.
        return res.distinctBy { it.label }
    }

    /**
     * 判定哪些核心字段阻断完成。无阻断 = 可生成确认单。
     *  - A2：已付/剩余/到期日/供货批次缺失，或退货/扣款需确认 → 阻断。
     *  - B2：退款方式未由本人明确选定，押金原额/退还依据/退款日期/退款方式/结清范围缺失，或水电/损坏需确认 → 阻断。
     *  - 两类都检查金额、收款人、支付方式、标题与事项说明。
     * 金额、支付方式的「已定」= 记录里已选定 / 选了候选 / 人手输入。
     */
    fun coreBlockers(
        kind: SettlementKind,
        records: List<UtteranceRecord>,
        participants: List<DraftParticipant>,
        counterparty: String,
        amountCandidates: List<AmountCandidate>,
        amountChoiceId: String?,
        amountManual: Boolean,
        amountYuan: String,
        methodCandidates: List<MethodCandidate>,
        methodChoiceId: String?,
        methodManual: Boolean,
        method: String,
        title: String,
        reason: String,
        // B2：本人是否已明确选定最终退款方式；仅 B2 使用。
        methodExplicitlyConfirmed: Boolean = false
    ): List<DraftBlocker> {
        // Facts are extracted once and shared by the kind-specific checks below.
        val facts = extract(records)
        val blockers = mutableListOf<DraftBlocker>()

        // ── 金额 ──
        val resolved = AmountEvidence.versionsChosen(records) || amountChoiceId != null || amountManual
        val distinct = AmountEvidence.distinctCount(amountCandidates)
        // The first matching branch wins: an unresolved conflict hides the missing-amount blocker.
        // For example, two distinct candidates with no choice give only the conflict; once one is
        // chosen, a blank amountYuan still gives the missing blocker.
        when {
            distinct > 1 && !resolved -> blockers += DraftBlocker(
                "settlement-amount-conflict",
                "金额有 $distinct 种说法，还没确认最终金额",
                "原话里出现：${amountCandidates.filter { !it.isReference }.joinToString("、") { it.display }}。请双方确认（记录）按哪一版为准（旧说会保留）。"
            )
            amountYuan.isBlank() -> blockers += DraftBlocker(
                "settlement-amount-missing", "金额还没定",
                "确认单必须写明金额；原话里还没听到能确定的金额。"
            )
        }

        // ── 收款人 ──
        when {
            // A blank counterparty skips the confirmation check, so at most one counterparty
            // blocker is added.
            counterparty.isBlank() -> blockers += DraftBlocker(
                "settlement-counterparty-missing", "还没定收款人是谁",
                "先在「这笔确认有谁？」里加上对方本人。"
            )
            !DraftSources.counterpartyConfirmed(counterparty, participants, records) -> blockers += DraftBlocker(
                "settlement-counterparty-unconfirmed", "收款人尚未确认",
                "「$counterparty」还没有本人确认过任何一句自己的话；请本人确认后再整理。"
            )
        }

        // ── 支付/退款方式 ──
        val methodDistinct = methodCandidates.map { it.method }.distinct()
        // Any typed method text counts as resolved, even with no candidate chosen.
        val methodResolved = methodChoiceId != null || methodManual || method.isNotBlank()
        // Exactly one distinct candidate passes both branches, even when the method is blank. For
        // example, candidates "A" and "B" with no choice and a blank method give the conflict
        // blocker.
        when {
            // 没有任何方式候选，也没填方式 → 核心字段缺失
            methodDistinct.isEmpty() && method.isBlank() -> blockers += DraftBlocker(
                "settlement-method-missing", "支付/退款方式未写明（核心事实）",
                "确认单必须写明通过什么方式付款/退款；原话里没听到，不能完成。"
            )
            // 多个方式候选且未选定 → 阻断
            methodDistinct.size > 1 && !methodResolved -> blockers += DraftBlocker(
                "settlement-method-conflict",
                "支付方式有 ${methodDistinct.size} 个说法，还没确认",
                "原话里出现：${methodDistinct.joinToString("、")}。请双方确认最终方式。"
            )
        }

        // Every check below is an independent if, so one call can report several blockers at once.
        when (kind) {
            SettlementKind.GOODS -> {
                if (facts.paid.isEmpty()) blockers += DraftBlocker(
                    "settlement-paid-missing", "已付金额未写明（核心事实）",
                    "A2-2 确认单必须把已付金额写清楚，不能把未付写成已付。"
                )
                if (facts.remaining.isEmpty()) blockers += DraftBlocker(
                    "settlement-remaining-missing", "剩余未付金额未写明（核心事实）",
                    "本期对账结果要分列已付/剩余；原话里没听到剩余金额，不能完成。"
                )
                // Needs a clause with a full dated match plus a payment-deadline keyword; see
                // dateRegex.
                if (facts.dueDate.isEmpty()) blockers += DraftBlocker(
                    "settlement-due-date-missing", "剩余尾款到期日未写明（核心事实）",
                    "剩余尾款哪天付要按原话写明；缺这条不能完成。"
                )
                if (facts.batch.isEmpty()) blockers += DraftBlocker(
                    "settlement-batch-missing", "对应供货批次未写明（核心事实）",
                    "要写明本次结算对应哪一批货（如 2026-11 月供货批次）。"
                )
                // 退货/扣款 → 需先确认后再完成
                val escalated = facts.escalation.any { "退货" in it.text || "扣款" in it.text }
                // The list order follows the order of the checks, so this blocker follows the
                // missing-fact ones.
                if (escalated) blockers += DraftBlocker(
                    "settlement-deduction-escalated", "原话提到退货/扣款，需先确认结算范围",
                    "退货/扣款会影响结算金额，属于核心冲突；请双方确认后再完成，不能直接给出结论。"
                )
            }
            // methodExplicitlyConfirmed defaults to false, so deposit callers that omit it always
            // get this blocker.
            SettlementKind.DEPOSIT -> {
                // 只有本人明确选定了最终退款方式才放行
                if (!methodExplicitlyConfirmed) blockers += DraftBlocker(
                    "deposit-refund-method-unconfirmed", "退款方式还没由本人明确选定",
                    "原话里有两段说法：原支付方式是“微信转账”；退款路径是“原路退回（租客账户）”。App 不自动选，也不把两者等同；请本人在理页明确选定最终方式（如“原路退回（微信转账）”）后再完成。"
                )
                // 押金原额
                if (facts.depositAmount.isEmpty()) blockers += DraftBlocker(
                    "deposit-amount-missing", "押金原额未写明（核心事实）",
                    "要写明押金原额与退还金额；原话里没听到，不能完成。"
                )
                // 退还依据
                if (facts.depositBasis.isEmpty()) blockers += DraftBlocker(
                    "deposit-basis-missing", "退还依据未写明（核心事实）",
                    "要写明为什么全额退还（如验收情况）；只能记录双方原话，App 不替你下结论。"
                )
                // 退款日期
                if (facts.refundDate.isEmpty()) blockers += DraftBlocker(
                    "deposit-refund-date-missing", "退款日期未写明（核心事实）",
                    "要写明哪天退还；原话里没听到，不能完成。"
                )
                // Separate from the explicit-confirmation check, so both can fire at once: one for
                // the selection, one for the missing refund-method fact.
                if (facts.refundMethod.isEmpty()) blockers += DraftBlocker(
                    "deposit-refund-method-missing", "退款方式未写明（核心事实）",
                    "要写明原路退回或其他方式，并由双方确认。"
                )
                // 结算范围 → 写明「只结清押金」
                if (facts.scope.isEmpty()) blockers += DraftBlocker(
                    "deposit-scope-missing", "结清范围未写明（核心事实）",
                    "要写明“本确认只结清押金、其他争议另行协商”，避免写成绝对结论。"
                )
                // 水电/损坏 → 需先确认
                val deductionEscalated = facts.escalation.any { "水电" in it.text || "损坏赔偿" in it.text }
                // Deposits escalate on 水电 or 损坏赔偿, not on 退货 or 扣款 as goods do.
                if (deductionEscalated) blockers += DraftBlocker(
                    "deposit-deduction-escalated", "原话提到水电/损坏可能影响押金金额",
                    "若水电/损坏导致退还金额变化，属于核心冲突；请双方确认后再完成。"
                )
            }
        }

        // ── 标题 / 事项 ──
        if (title.isBlank()) blockers += DraftBlocker(
            "settlement-title-missing", "标题还没填",
            "请按原话概括填写标题（如“货款结算确认”/“押金退还确认”），App 不替你编。", needsConfirmation = false
        )
        // Title and reason blockers are marked needsConfirmation = false, unlike the others.
        if (reason.isBlank()) blockers += DraftBlocker(
            "settlement-reason-missing", "事项说明还没填",
            "请照原话概括填写本期确认的是什么事，App 不替你说。", needsConfirmation = false
        )
        // An empty list means nothing blocks completion.
        return blockers
    }

    /**
     * 把选定的金额、方式与各字段的第一条原话拼成确认单条款；
     * 原话条款归属用户，边界说明用固定模板句。
     */
    fun draftClauses(
        kind: SettlementKind,
        records: List<UtteranceRecord>,
        participants: List<DraftParticipant>,
        amountYuan: String,
        method: String,
        facts: SettlementFacts = extract(records)
    ): List<AiClause> {
        // Only the first recorder and the first non-recorder are used; other participants are
        // ignored.
        val from = participants.firstOrNull { it.isRecorder }?.name.orEmpty()
        val to = participants.firstOrNull { !it.isRecorder }?.name.orEmpty()
        val out = mutableListOf<AiClause>()
        // The role clause is omitted unless both names are non-blank.
        if (from.isNotBlank() && to.isNotBlank()) out += AiClause(
            "settlement-role",
            if (kind == SettlementKind.GOODS) "付款人与收款人" else "退款方与收款人",
            "$from / $to（双方已确认（记录））", "user"
        )
        // amountYuan is inserted verbatim before "元", with no parsing or reformatting.
        if (amountYuan.isNotBlank()) out += AiClause(
            "settlement-amount",
            if (kind == SettlementKind.GOODS) "本期结算金额" else "押金退还金额",
            "$amountYuan 元", "user"
        )
        when (kind) {
            SettlementKind.GOODS -> {
                // take(1) uses only the first fact per field. An empty field adds no clause, so
                // missing facts are never filled in here; they are only blocked by coreBlockers.
                facts.paid.take(1).forEach { out += AiClause("settlement-paid", "已付金额", it.text, "user") }
                facts.remaining.take(1).forEach { out += AiClause("settlement-remaining", "剩余未付", it.text, "user") }
                facts.dueDate.take(1).forEach { out += AiClause("settlement-due", "尾款到期日", it.text, "user") }
                facts.batch.take(1).forEach { out += AiClause("settlement-batch", "对应供货批次", it.text, "user") }
                // Reconciliation is optional: it appears when present, but coreBlockers never
                // requires it.
                facts.reconciliation.take(1).forEach { out += AiClause("settlement-recon", "对账依据", it.text, "user") }
                // 固定模板句：说明确认边界
                out += AiClause("settlement-fixed", "确认边界",
                    "本确认只确认本期对账结果（已付/剩余按原话分列），其他事项不在此确认范围内。", "template")
            }
            SettlementKind.DEPOSIT -> {
                // Same first-fact-only rule as the goods branch; the template boundary clause
                // below is always appended.
                facts.depositAmount.take(1).forEach { out += AiClause("deposit-amount", "押金原额", it.text, "user") }
                facts.depositBasis.take(1).forEach { out += AiClause("deposit-basis", "退还依据（双方原话）", it.text, "user") }
                facts.refundDate.take(1).forEach { out += AiClause("deposit-date", "退款日期", it.text, "user") }
                facts.refundMethod.take(1).forEach { out += AiClause("deposit-method", "退款方式", it.text, "user") }
                facts.scope.take(1).forEach { out += AiClause("deposit-scope", "结清范围（双方原话）", it.text, "user") }
                out += AiClause("deposit-fixed", "确认边界",
                    "本确认只结清押金；其他争议、费用与房屋损坏不在此确认范围内。", "template")
            }
        }
        // The method clause always comes last, after the kind-specific and template clauses.
        if (method.isNotBlank()) out += AiClause(
            "settlement-method",
            if (kind == SettlementKind.DEPOSIT) "退款方式（退回路径+原支付方式）" else "支付/退款方式",
            method, "user"
        )
        return out
    }
}
