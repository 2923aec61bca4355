/*
 * Scans the confirmed utterances of a conversation for clauses that can back a receipt: payment
 * dates, the subject matter, settlement boundaries, rental wording and signs of several leases.
 * Each finder splits confirmed text into sentence clauses through confirmedClauses, keeps clauses
 * that pass keyword rules, and tags each one with a label built from the record's position in the
 * full list. coreBlockers combines these finders with amount and method candidates and form fields
 * into the list of reasons a receipt cannot be finished yet. draftClauses reuses the same finders
 * to assemble the receipt's clauses. The object holds no mutable state, so every result depends
 * only on the arguments.
 */
package com.garvolix.app.data

object ReceiptEvidence {
    /**
     * Matches a four-digit year, a separator (hyphen, 年, dot or slash), a one- or two-digit month,
     * a separator (hyphen, 月, dot or slash) and a one- or two-digit day, with optional spaces
     * around separators. A trailing 日 is not part of the match, so "YYYY年M月D日" matches only up to
     * D.
     */
    private val dateRegex = Regex("""\d{4}\s*[-年./]\s*\d{1,2}\s*[-月./]\s*\d{1,2}""")
    /**
     * The lookbehind splits after full-width 。；！？ and ASCII ! ?, keeping the mark at the end of
     * its clause. Commas do not split, so a clause can hold a whole comma-joined sentence.
     */
    private val clauseSplit = Regex("(?<=[。；！？!?])")
    /**
     * Matched with contains, so an entry that extends another (such as 两套房子 after 两套房) never
     * changes the result.
     */
    private val multiLeaseSignals = listOf(
        "两套房",
        "两套房子",
        "另一套",
        "多套房",
        "多套房子",
        "几套房",
        "多份租约",
        "两份租约",
        "两个租约",
        "多份租赁",
        "租约编号不同",
        "同时多个租赁期间",
        "无法确定哪套房",
        "无法对应哪套房",
        "不确定哪套",
        "多个租赁期间"
    )
    /**
     * A single hit in any confirmed clause, even in a different utterance from the multi-lease
     * wording, cancels the whole escalation.
     */
    private val multiLeaseResolutionSignals = listOf(
        "唯一",
        "只有一套",
        "只有一套房",
        "只有一份租约",
        "只有一份租赁",
        "就是这一套",
        "对应房屋为",
        "对应房屋是",
        "房屋地址",
        "同一份租约",
        "租约编号一致",
        "没有其他租约"
    )

    // Splits every confirmed utterance into non-empty clauses, keeping the utterance and its index.
    private fun confirmedClauses(records: List<UtteranceRecord>): List<Triple<UtteranceRecord, String, Int>> =
        records.flatMapIndexed { index, record ->
            if (!record.confirmed) return@flatMapIndexed emptyList()
            // index counts positions in the full records list, unconfirmed ones included, so
            // labels keep the conversation's numbering.
            record.current.text.split(clauseSplit).mapNotNull { raw ->
                val clause = raw.trim()
                // Splitting text that ends in punctuation leaves an empty trailing piece; trimming
                // and dropping it keeps blank clauses out of every finder.
                if (clause.isEmpty()) null else Triple(record, clause, index)
            }
        }

    /**
     * One-based: the record at index 0 is labelled 第 1 条.
     */
    private fun label(record: UtteranceRecord, index: Int): String =
        "第 ${index + 1} 条 · ${record.subjectName}原话（本人已确认）"

    /**
     * A clause qualifies only with both a date match and payment wording. distinctBy keeps the
     * first item per text, so the same clause repeated in two utterances stays tied to the earlier
     * record.
     */
    fun paymentDates(records: List<UtteranceRecord>): List<ReceiptEvidenceItem> =
        confirmedClauses(records).mapNotNull { (record, clause, index) ->
            if (!dateRegex.containsMatchIn(clause)) return@mapNotNull null
            // Because 日期 contains 日, the last branch reduces to 付款 plus 日.
            val isPayment = clause.contains("付款日期") ||
                clause.contains("付款时间") ||
                (clause.contains("付款") && (clause.contains("日期") || clause.contains("日")))
            if (!isPayment) return@mapNotNull null
            ReceiptEvidenceItem(ReceiptField.PAYMENT_DATE, clause, label(record, index), record.id)
        }.distinctBy { it.text }

    fun subjectMatters(records: List<UtteranceRecord>): List<ReceiptEvidenceItem> =
        confirmedClauses(records).mapNotNull { (record, clause, index) ->
            if (clause.contains('？') || clause.contains('?')) return@mapNotNull null
            val isSubject = clause.contains("对应维修项目") ||
                clause.contains("维修项目") ||
                clause.contains("对应事项") ||
                clause.contains("对应维修范围") ||
                clause.contains("租金期间") ||
                clause.contains("租期") ||
                clause.contains("对应房屋")
            if (!isSubject) return@mapNotNull null
            ReceiptEvidenceItem(ReceiptField.SUBJECT_MATTER, clause, label(record, index), record.id)
        }.distinctBy { it.text }

    fun boundaries(records: List<UtteranceRecord>): List<ReceiptEvidenceItem> =
        confirmedClauses(records).mapNotNull { (record, clause, index) ->
            if (clause.contains('？') || clause.contains('?')) return@mapNotNull null
            // 只确认 counts only together with 事实; 不新增 or 不改变 count on their own.
            val isBoundary = (clause.contains("只确认") && clause.contains("事实")) ||
                clause.contains("不新增") ||
                clause.contains("不改变")
            if (!isBoundary) return@mapNotNull null
            ReceiptEvidenceItem(ReceiptField.BOUNDARY, clause, label(record, index), record.id)
        }.distinctBy { it.text }

    /**
     * False for an empty list or when no record is confirmed; otherwise true as soon as any
     * confirmed clause names a rental term.
     */
    fun isRental(records: List<UtteranceRecord>): Boolean =
        records.any { it.confirmed } && confirmedClauses(records).any { (_, clause) ->
            clause.contains("租金") || clause.contains("房屋") || clause.contains("租赁") ||
                clause.contains("房东") || clause.contains("租客") || clause.contains("租期")
        }

    /**
     * Works in two passes: any resolution wording returns an empty list at once; otherwise every
     * clause with multi-lease wording is returned as SUBJECT_MATTER evidence. Example: one
     * utterance says 两套房 and a later one says 只有一套房, so nothing is escalated.
     */
    fun multiLeaseEscalation(records: List<UtteranceRecord>): List<ReceiptEvidenceItem> {
        if (confirmedClauses(records).any { (_, clause) ->
                multiLeaseResolutionSignals.any { signal -> clause.contains(signal) }
            }
        ) return emptyList()
        return confirmedClauses(records).mapNotNull { (record, clause, index) ->
            if (multiLeaseSignals.any { clause.contains(it) }) {
                ReceiptEvidenceItem(ReceiptField.SUBJECT_MATTER, clause, label(record, index), record.id)
            } else null
        }.distinctBy { it.text }
    }

    /**
     * Uses the first payment-date item whose text yields a match and turns 年, 月, dots and slashes
     * into hyphens, so "YYYY年M月D" becomes "YYYY-M-D". Spaces inside the match stay, months and
     * days are not zero-padded, and the result is null when no payment date exists.
     */
    fun firstPaymentDate(records: List<UtteranceRecord>): String? =
        paymentDates(records).firstNotNullOfOrNull { ev ->
            dateRegex.find(ev.text)?.value
                ?.replace("年", "-")
                ?.replace("月", "-")
                ?.replace("日", "")
                ?.replace(".", "-")
                ?.replace("/", "-")
        }

    /**
     * With the default empty list isRental is false, so callers without records get the two
     * non-rental items.
     */
    fun nonCoreItems(records: List<UtteranceRecord> = emptyList()): List<ReceiptNonCoreItem> {
        val rental = isRental(records)
        return if (rental) {
            listOf(
                ReceiptNonCoreItem("对应哪套房/租约？", "未写明（推荐补充）；租金期间唯一的，不阻断本收条确认"),
                ReceiptNonCoreItem("押金是否另有收据？", "未写明（推荐补充）；不属本收条确认范围"),
                ReceiptNonCoreItem("转账回单/凭证是否关联？", "未上传/未核验")
            )
        } else {
            listOf(
                ReceiptNonCoreItem("付款凭证是哪一笔？", "未写明（推荐补充）；不属本收条确认范围"),
                ReceiptNonCoreItem("是否包含后续保修？", "未写明（推荐补充）；不属本收条确认范围")
            )
        }
    }

    fun coreBlockers(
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
    ): List<DraftBlocker> {
        // Blockers are appended in a fixed order (amount, date, lease, method, subject,
        // counterparty, title, reason); an empty result means no blocker was raised.
        val blockers = mutableListOf<DraftBlocker>()
        // Any of these three counts as a resolved amount: a version chosen with none left to
        // choose, a candidate chosen, or a hand edit. Once the amount is resolved, both the
        // version-choice and conflict blockers are skipped.
        val amountResolved =
            AmountEvidence.versionsChosen(records) || amountChoiceId != null || amountManual
        if (!amountResolved) {
            // Each blocker id embeds the record id, so two records needing a version choice give
            // two separate blockers.
            records.filter { it.needsAmountVersionChoice }.forEach { record ->
                val pairs = record.correctionPairs.joinToString("、") {
                    "${AmountEvidence.display(it.beforeCents)} → ${AmountEvidence.display(it.afterCents)}"
                }
                blockers += DraftBlocker(
                    "amount-version-${record.id}",
                    "金额有两种说法，还没选最终金额",
                    "${record.subjectName}说的「$pairs」两版都在；请双方确认（记录）按哪一版为准。",
                )
            }
        }

        val distinct = AmountEvidence.distinctCount(amountCandidates)
        // Conflict and missing are exclusive: with 2 distinct amounts and nothing resolved only
        // the conflict shows; once resolved, a blank amountYuan still raises amount-missing.
        // Reference candidates are left out of the listed amounts.
        if (distinct > 1 && !amountResolved) {
            blockers += DraftBlocker(
                "amount-conflict",
                "金额有 $distinct 种说法，还没确认最终金额",
                "原话里出现：${amountCandidates.filterNot { it.isReference }.joinToString("、") { it.display }}。请并列确认哪一个算数（旧说会保留），不能由 App 选一个。",
            )
        } else if (amountYuan.isBlank()) {
            blockers += DraftBlocker(
                "amount-missing",
                "金额还没定",
                "收条必须写明金额；原话里还没听到能确定的金额，先空着不能完成。",
            )
        }

        // Depends only on finding a payment-date clause, not on whether firstPaymentDate can
        // normalise it.
        if (paymentDates(records).isEmpty()) {
            blockers += DraftBlocker(
                "payment-date-missing",
                "付款日期未写明（核心事实）",
                "收条必须写明哪天付的款；原话里没有明确日期，不能完成。" +
                    "请回「听」让对方补说一句付款日期（本人确认后生效），补齐后才能完成。",
            )
        }

        if (multiLeaseEscalation(records).isNotEmpty()) {
            blockers += DraftBlocker(
                "multi-lease-escalated",
                "原话提到多套房/多份租约，需先确认对应哪一套",
                "房屋信息缺失导致无法唯一识别租赁关系，属于核心冲突；请双方确认对应房屋/租约后再完成。",
            )
        }

        val methodDistinct = methodCandidates.map { it.method }.distinct()
        val methodResolved = methodChoiceId != null || methodManual || method.isNotBlank()
        when {
            // Raised whenever no method candidate exists, even if a method was typed in or chosen;
            // a single distinct candidate raises nothing.
            methodDistinct.isEmpty() -> blockers += DraftBlocker(
                "method-missing",
                "支付方式未写明（核心事实）",
                "收条必须写明通过什么方式付款；原话里没听到，先空着不能完成。",
            )
            methodDistinct.size > 1 && !methodResolved -> blockers += DraftBlocker(
                "method-conflict",
                "支付方式有 ${methodDistinct.size} 个说法，还没确认",
                "原话里出现：${methodDistinct.joinToString("、")}。请双方确认最终方式，不能默认取一个。",
            )
        }

        if (subjectMatters(records).isEmpty()) {
            blockers += DraftBlocker(
                "subject-matter-missing",
                "对应事项未写明（核心事实）",
                "收条必须写明这笔款对应的事项（如维修项目）；原话里没听到，不能完成。",
            )
        }

        // A non-blank name still needs a confirmed utterance, which
        // DraftSources.counterpartyConfirmed decides from participants and records.
        if (counterparty.isBlank()) {
            blockers += DraftBlocker(
                "counterparty-missing",
                "还没定收款人是谁",
                "先在「这份收条有谁？」里加上收款人（对方本人）。",
            )
        } else if (!DraftSources.counterpartyConfirmed(counterparty, participants, records)) {
            blockers += DraftBlocker(
                "counterparty-unconfirmed",
                "收款人尚未确认",
                "「$counterparty」还没有本人确认过任何一句自己的话；请本人确认后再整理。",
            )
        }

        // Title and reason blockers are marked needsConfirmation = false, unlike every blocker above.
        if (title.isBlank()) {
            blockers += DraftBlocker(
                "title-missing",
                "收条标题还没填",
                "原话里没有现成标题；请按原话概括填写（如“维修款收条”），App 不替你编。",
                needsConfirmation = false,
            )
        }
        if (reason.isBlank()) {
            blockers += DraftBlocker(
                "reason-missing",
                "事项说明还没填",
                "请照原话概括填写（谁付谁收、因什么事），App 不替你说。",
                needsConfirmation = false,
            )
        }

        return blockers
    }

    fun draftClauses(
        records: List<UtteranceRecord>,
        participants: List<DraftParticipant>,
        amountYuan: String,
        method: String,
        signingMode: String = "in_person",
    ): List<AiClause> {
        // The payer is the first participant marked isRecorder and the payee the first one not
        // marked; the role clause appears only when both names are non-blank.
        val payer = participants.firstOrNull { it.isRecorder }?.name.orEmpty()
        val payee = participants.firstOrNull { !it.isRecorder }?.name.orEmpty()
        return buildList {
            if (payer.isNotBlank() && payee.isNotBlank()) {
                add(
                    AiClause(
                        "receipt-role",
                        "付款人与收款人",
                        if (signingMode == "remote") {
                            "付款人：$payer；收款人：$payee（双方已确认（记录））"
                        } else {
                            "付款人：$payer；收款人：$payee（双方本人在场确认）"
                        },
                        "user",
                    )
                )
            }
            // The amount is placed in the clause exactly as given, with no formatting.
            if (amountYuan.isNotBlank()) add(
                AiClause("receipt-amount", "收付款金额", "本次收款金额：$amountYuan 元", "user"),
            )
            if (method.isNotBlank()) add(
                AiClause("receipt-method", "支付方式", "支付方式：$method", "user"),
            )
            // Only the first payment-date, subject and boundary items are used, each in the
            // original clause wording.
            paymentDates(records).take(1).forEach { ev ->
                add(AiClause("receipt-date", "付款日期", ev.text, "user"))
            }
            subjectMatters(records).take(1).forEach { ev ->
                add(AiClause("receipt-subject", "对应事项", ev.text, "user"))
            }
            boundaries(records).take(1).forEach { ev ->
                add(AiClause("receipt-boundary", "结清范围", ev.text, "user"))
            }
            // The template boundary is added every time, so a user-stated boundary from the
            // previous step appears alongside it.
            add(
                AiClause(
                    "receipt-fixed-boundary", "收条边界",
                    "本收条只确认上述收付款事实，不新增其他责任，不改变双方原有约定。", "template",
                )
            )
            val nonCore = nonCoreItems(records)
            // nonCoreItems returns two or three items, so this clause is added every time, its
            // items joined by 「；」.
            if (nonCore.isNotEmpty()) add(
                AiClause(
                    "receipt-non-core", "未写明（推荐补充）",
                    nonCore.joinToString("；") { "${it.text} ${it.status}" },
                    "template",
                )
            )
        }
    }
}
