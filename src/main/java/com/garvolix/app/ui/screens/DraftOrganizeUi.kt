/*
 * Builds the Compose screen for the organize stage of an agreement draft. Every value is read from
 * one AgreementDraftState snapshot, and every edit, toggle, selection and submit goes back through
 * AgreementDraftViewModel methods. OrganizeStageContent stacks the cards in order: summary, open
 * questions, core fields, AmountSection, clauses drawn by ClauseCard, deadlines, payment method,
 * signing mode, per-person confirmation, non-core items, blockers and the submit buttons.
 * SourceTagLine draws every source label and opens its details only when the state's single
 * expandedTagKey equals the caller's key, so at most one key matches at a time.
 * LegacyOrganizeContent is a separate, simpler form that uses the same view-model calls.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvolix.app.data.AmountCandidate
import com.garvolix.app.data.AmountEvidence
import com.garvolix.app.data.AmountSourceRef
import com.garvolix.app.data.ContractNonCore
import com.garvolix.app.data.DraftClause
import com.garvolix.app.data.DraftSources
import com.garvolix.app.data.ListenSession
import com.garvolix.app.data.SourceKind
import com.garvolix.app.data.SourceTag
import com.garvolix.app.ui.components.HintPanel
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.components.PrimarySealButton
import com.garvolix.app.ui.components.ReadAloudSegment
import com.garvolix.app.ui.components.SecondaryPaperButton
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

// 整理阶段：按已确认原话整理出的草稿、签前逐人确认，以及生成/保存按钮。
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OrganizeStageContent(
    s: AgreementDraftState,
    p: GarvoLixPalette,
    vm: AgreementDraftViewModel,
    onCreated: (String) -> Unit
) {
    // Each blocker comes from the view model and carries an id, title, detail, itemCount and
    // needsConfirmation flag. This one list drives the summary counts, the blockers card near the
    // bottom and whether the sign button is enabled.
    val blockers = vm.signBlockers()
    val listeningChainOn = vm.listeningChainEnabled()
    // The "已确认 N 人" figure comes from DraftSources.confirmedPeople over the spoken records and the
    // participants. It is about confirmed speech, not about confirming the organized document
    // further down.
    val confirmedCount = DraftSources.confirmedPeople(s.records, s.participants)
    val isRemoteSign = s.signingMode == "remote"
    val recorderParticipant = ListenSession.recorder(s.participants)
    // This is false when there is no recorder participant. Otherwise it is true once
    // documentConfirmations holds an entry under the recorder's id.
    val initiatorDocumentConfirmed = recorderParticipant != null &&
            s.documentConfirmations.containsKey(recorderParticipant.id)
    val everyoneDocumentConfirmed = vm.canSignAfterDocumentConfirmations()
    // In remote mode only the initiator's own document confirmation opens the gate, because the
    // counterparty confirms later on their own phone. In-person mode needs the view model's
    // everyone-confirmed check. Any other signingMode value, including a mode not chosen yet,
    // keeps the gate closed.
    val canPreSignGate = when (s.signingMode) {
        "remote" -> initiatorDocumentConfirmed
        "in_person" -> everyoneDocumentConfirmed
        else -> false
    }
    // 需要本人确认的阻断项按问题 / 金额 / 其他分开计数；其余阻断项由记录人填写。
    val needsConfirmBlockers = blockers.filter { it.needsConfirmation }
    // Worked example: blockers open-questions (itemCount 3), an id starting with "amount"
    // (itemCount 1) and one other (itemCount 2) give a total of 6, questions 3, amount/version 1
    // and other 2. Amount blockers are counted once each whatever their itemCount, so any extra
    // items fall into pendingOther.
    val pendingTotal = needsConfirmBlockers.sumOf { it.itemCount }
    val pendingQuestions = needsConfirmBlockers
        .filter { it.id == "open-questions" }.sumOf { it.itemCount }
    val pendingAmountVersion = needsConfirmBlockers
        .filter { it.id.startsWith("amount") }.size
    val pendingOther = pendingTotal - pendingQuestions - pendingAmountVersion
    // Blockers that need no one's confirmation are fields the recorder must fill. They are listed
    // by title in the summary card rather than counted as pending items.
    val informBlockers = blockers.filterNot { it.needsConfirmation }

    Text("整理出来的草稿", color = p.ink, style = MaterialTheme.typography.headlineSmall)
    Text(
        "下面都是按已确认原话整理的；每个字段都标了来源，App 没有替你补内容。",
        color = p.inkMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    // 恢复提示：真实恢复的确认状态说明，绝不制造"已确认"。
    if (s.restoredFromLocal && s.restoreNotice != null) {
        // This card appears only when the draft was restored from local storage and a notice text
        // exists.
        PaperCard(elevated = true) {
            Text("已恢复上次没完成的草稿", color = p.ink, style = MaterialTheme.typography.titleMedium)
            // The non-null assertion relies on the restoreNotice null check in the enclosing if.
            Text(s.restoreNotice!!, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
            Text(
                "只保存在本机；生成文书或「重新开始」后清除。恢复的是真实确认状态，不会自动确认。",
                color = p.inkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            // Restarting goes through vm.restartFromScratch, which the text above says clears the
            // locally saved draft.
            SecondaryPaperButton(
                text = "重新开始（清空上次草稿）",
                onClick = { vm.restartFromScratch() },
                modifier = Modifier.fillMaxWidth().testTag("restart-session"),
            )
        }
    }

    // 已确认人数与未确认项的汇总。
    PaperCard(elevated = true) {
        Text(
            "已确认：$confirmedCount 人 · 未确认项：$pendingTotal 项",
            color = p.ink,
            style = MaterialTheme.typography.titleMedium,
        )
        // Each part is added only when its count is positive, so the joined breakdown never shows
        // a zero entry. The whole line is skipped when nothing is pending.
        if (pendingTotal > 0) {
            val parts = buildList {
                if (pendingQuestions > 0) add("$pendingQuestions 个问题待补")
                if (pendingAmountVersion > 0) add("$pendingAmountVersion 个金额/版本待定")
                if (pendingOther > 0) add("$pendingOther 项内容/对方待确认")
            }
            Text("其中：${parts.joinToString(" · ")}", color = p.sealRed, style = MaterialTheme.typography.bodySmall)
        }
        if (informBlockers.isNotEmpty()) {
            Text(
                "记录人还要填：${informBlockers.joinToString("、") { it.title }}",
                color = p.inkSoft,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            "每个人说的是不是这个意思，已经在「听」里逐条由本人确认过了。这一步只整理原话，不替任何人补内容。",
            color = p.inkSoft,
            style = MaterialTheme.typography.bodySmall
        )
        HintPanel(
            text = "标「App 整理，待确认」的是 App 概括、没有人确认过的内容；" +
                "来自本人原话的会写「来源：……本人已确认」，没听到的先空着。",
            warning = false
        )
        // This flag reflects whether the counterparty confirmed their own spoken words, according
        // to DraftSources. Confirmation of the organized document is shown separately just below.
        val counterpartyConfirmed = DraftSources.counterpartyConfirmed(s.counterparty, s.participants, s.records)
        Text(
            text = "对方：${s.counterparty.ifBlank { "还没定" }} —— " +
                    if (counterpartyConfirmed) "本人已确认过自己的话" else "对方尚未确认",
            color = if (counterpartyConfirmed) p.pineGreen else p.sealRed,
            style = MaterialTheme.typography.bodySmall,
        )
        // 对方对这份整理后内容的确认状态
        val counterpartyParticipant = ListenSession.counterparty(s.participants)
        // The document-confirmation line is shown only when ListenSession finds a counterparty
        // participant. Its status is looked up by that participant's id in documentConfirmations.
        if (counterpartyParticipant != null) {
            val counterpartyDocConfirmed =
                s.documentConfirmations.containsKey(counterpartyParticipant.id)
            Text(
                text = "相对方对这份整理后内容的确认：" +
                        if (counterpartyDocConfirmed) "已确认（本人操作，同一设备）" else "对方尚未确认",
                color = if (counterpartyDocConfirmed) p.pineGreen else p.sealRed,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // 核心问题没有答案就不能签，只能先存草稿。
    val coreQuestions = DraftSources.blockingQuestions(s.questions, s.docKind)
    // Both the core and the recommended question lists are split by docKind, so the same question
    // can block one kind of document and only be recommended for another.
    val recommendedQuestions = DraftSources.nonBlockingQuestions(s.questions, s.docKind)
    // The core-question card lists each question with its source label. It also offers a way back
    // to the listen stage, where the speakers confirm their words.
    if (coreQuestions.isNotEmpty()) {
        PaperCard(elevated = true) {
            Text("核心问题还需要确认", color = p.sealRed, style = MaterialTheme.typography.titleMedium)
            for (q in coreQuestions) {
                Text(
                    "· ${q.text}",
                    color = p.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    q.sourceLabel,
                    color = p.inkMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                "核心问题没有答案就不能签；只能先存草稿。",
                color = p.sealRed,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = { vm.backToListen() }) {
                Text("去整理原话：逐句标为本人已确认", color = p.pineGreen)
            }
        }
    }

    // 非核心问题展示为推荐补充，不标已确认，不阻断生成。
    if (recommendedQuestions.isNotEmpty()) {
        PaperCard {
            Text("以下问题不阻断生成（推荐补充）", color = p.ink, style = MaterialTheme.typography.titleMedium)
            for (q in recommendedQuestions) {
                // Only questions classified as ENTERPRISE_AUTH get the enterprise-authorization
                // wording. Every other class shares the generic "mentioned but not confirmed"
                // text.
                val cls = DraftSources.classifyQuestion(q.text, s.docKind)
                val stateText = when (cls) {
                    DraftSources.QuestionClass.ENTERPRISE_AUTH ->
                        "由对方企业关联确认并指定授权签署人后解决（不阻断生成；不得当作已确认）"
                    else -> "原话已提及，尚未确认（推荐补充，不阻断；不得当作已确认）"
                }
                Text(
                    "· ${q.text}：$stateText",
                    color = p.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    q.sourceLabel,
                    color = p.inkMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                "不替双方编答案；企业授权以企业空间确认为准，非核心业务细节保留为推荐补充。",
                color = p.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // 核心要素：每项带来源标签，可点开回看原话。
    PaperCard {
        Text("核心要素", color = p.ink, style = MaterialTheme.typography.titleMedium)
        Text(
            "来源能点开回看原话；“App 整理，待确认”表示没有人逐字确认过。",
            color = p.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // 标题：来源标签可点开回看。
        SourceTagLine("title", DraftSources.tagForValue(s.title, s.records, s.titleInferred), s.expandedTagKey == "title", { vm.toggleTag("title") })
        // The title tag above is recomputed on every recomposition from the current title, the
        // records and titleInferred. Typing here can therefore change which source kind the tag
        // shows.
        OutlinedTextField(
            value = s.title,
            onValueChange = { vm.updateTitle(it) },
            modifier = Modifier.fillMaxWidth().testTag("draft-title"),
            label = { Text("标题") },
            placeholder = { Text("照原话概括") },
        )
        // 标题为空时提示记录人照原话填写。
        if (s.title.isBlank()) {
            Text(
                "还没填：原话里没有现成标题，需要你照原话概括填写（App 不替你编标题）。",
                color = p.sealRed,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // 事由：同样带来源标签，可点开回看。
        SourceTagLine("reason", DraftSources.tagForValue(s.reason, s.records, s.reasonInferred), s.expandedTagKey == "reason", { vm.toggleTag("reason") })
        OutlinedTextField(
            value = s.reason,
            onValueChange = { vm.updateReason(it) },
            modifier = Modifier.fillMaxWidth().testTag("draft-reason"),
            label = { Text("事由") },
            placeholder = { Text("照原话概括") },
            minLines = 2,
        )
        // As with the title, a blank reason shows a red prompt. The app never fills the reason in
        // itself.
        if (s.reason.isBlank()) {
            Text(
                "还没填：原话里没有现成事由，需要你照原话概括填写（App 不替你说）。",
                color = p.sealRed,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Small gap before the counterparty block inside the same card.
        Spacer(Modifier.height(4.dp))
        Text("相对方", color = p.inkSoft, style = MaterialTheme.typography.labelMedium)
        // 相对方只能在「听」阶段的参与者里修改；来源标签可点开回看。
        SourceTagLine(
            "counterparty",
            DraftSources.tagForCounterparty(s.counterparty, s.participants, s.records, s.counterpartyInferred),
            s.expandedTagKey == "counterparty",
            { vm.toggleTag("counterparty") },
        )
        // The counterparty name is read-only in this card. Only the phone number and the initiator
        // alias below can be edited here.
        if (s.counterparty.isNotBlank()) {
            Text(
                s.counterparty,
                color = p.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                "要改相对方，请回「听」阶段在参与者里改；App 不猜对方是谁。",
                color = p.inkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            Text(
                "还没有相对方（对方本人）。",
                color = p.sealRed,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The phone keyboard type only affects the input method; the view model receives the raw
        // text.
        OutlinedTextField(
            value = s.counterpartyPhone,
            onValueChange = { vm.updateCounterpartyPhone(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("相对方手机号") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        OutlinedTextField(
            value = s.initiatorAlias,
            onValueChange = { vm.updateInitiatorAlias(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("发起人称呼") },
        )
    }

    // The amount card is built separately by AmountSection and is placed between the core elements
    // and the clauses.
    AmountSection(s, p, vm)

    // 条款：每条可单独修改、删除，并带来源标签。
    PaperCard {
        // The header row puts the title on the left and the add button on the right; the button
        // appends an empty clause through the view model.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("条款草案（来自已确认原话）", color = p.ink, style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { vm.addEmptyClause() }) {
                Text("+ 新增条款", color = p.pineGreen)
            }
        }
        // This hint appears only when the clause list is empty; the add button stays available
        // either way.
        if (s.clauses.isEmpty()) {
            Text(
                "还没有条款。可以先回「听」把要约定的事说清楚，每条都要本人确认。",
                color = p.inkMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Tag keys, update calls and remove calls all use the list position. After a clause is
        // removed, the clauses after it get new indices and new keys.
        s.clauses.forEachIndexed { index, clause ->
            ClauseCard(
                clause = clause,
                index = index,
                expanded = s.expandedTagKey == "clause-$index",
                onToggleTag = { vm.toggleTag("clause-$index") },
                onUpdate = { title, content -> vm.updateClause(index, title, content) },
                onRemove = { vm.removeClause(index) }
            )
        }
    }

    // 期限只展示原话，App 不推算日期。
    if (s.deadlineEvidences.isNotEmpty()) {
        PaperCard {
            Text("借款期限（来自原话）", color = p.ink, style = MaterialTheme.typography.titleMedium)
            Text(
                "只按原话展示，App 不推算日期；不可编辑改写。",
                color = p.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Deadline texts are shown as they are, with no input field. Each tag is built as
            // ORIGINAL_CONFIRMED with the evidence label and has its own key "deadline-N".
            s.deadlineEvidences.forEachIndexed { index, evidence ->
                Text(
                    evidence.text,
                    color = p.ink,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.testTag("deadline-$index"),
                )
                SourceTagLine(
                    "deadline-$index",
                    SourceTag(SourceKind.ORIGINAL_CONFIRMED, "来源：${evidence.label}"),
                    s.expandedTagKey == "deadline-$index",
                    { vm.toggleTag("deadline-$index") },
                )
            }
        }
    }

    // 支付方式：列出原话里提到的候选说法，App 不替你选；没有候选时先空着。
    PaperCard {
        Text("支付方式", color = p.ink, style = MaterialTheme.typography.titleMedium)
        // The candidate radio list and its source tag appear only when candidates exist. The
        // manual text field below is shown in both cases.
        if (s.methodCandidates.isNotEmpty()) {
            Text(
                "原话里提到的支付方式（App 不替你选）：",
                color = p.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            s.methodCandidates.forEach { candidate ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The radio state compares the stored methodChoiceId with each candidate's id.
                    // Choosing a candidate goes through vm.chooseMethodCandidate.
                    val isChosen = s.methodChoiceId == candidate.id
                    RadioButton(selected = isChosen, onClick = { vm.chooseMethodCandidate(candidate) })
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            candidate.method + if (isChosen) "（已选定）" else "",
                            color = p.ink,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = FontWeight.Medium
                            ),
                        )
                        // 每个说法最多列出 4 条来源。
                        for (sr in candidate.sources.take(4)) {
                            Text(
                                "· ${sr.label}",
                                color = p.inkMuted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
            // The tag follows the same precedence as the amount tag. A chosen candidate gives
            // ORIGINAL_CONFIRMED, using its first source label or "原话" and listing every source in
            // the details, not just the four drawn above. Manual entry gives USER_INPUT, and
            // anything else gives NEEDS_CONFIRM.
            val chosen = s.methodCandidates.firstOrNull { it.id == s.methodChoiceId }
            val sourceTag = if (chosen != null) {
                SourceTag(SourceKind.ORIGINAL_CONFIRMED, "来源：${chosen.sources.firstOrNull()?.label ?: "原话"}", chosen.sources.map { "原话：${it.label}" })
            } else if (s.methodManual) {
                SourceTag(SourceKind.USER_INPUT, "来源：记录人填写，还没有本人确认")
            } else {
                SourceTag(SourceKind.NEEDS_CONFIRM, "来源：还没选以哪个说法为准")
            }
            SourceTagLine("method", sourceTag, s.expandedTagKey == "method") { vm.toggleTag("method") }
        } else {
            // When the speech mentions no payment method, this hint replaces the candidate list
            // and no source tag is drawn.
            Text(
                "原话里没听到支付方式；没听到就先空着，生成时写「待确认」，不默认微信转账。",
                color = p.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // 支付方式正文可以手动填写。
        OutlinedTextField(
            value = s.method,
            onValueChange = { vm.updateMethod(it) },
            modifier = Modifier.fillMaxWidth().testTag("draft-method"),
            label = { Text("支付方式") },
            placeholder = { Text("没听到就先空着") },
        )
    }

    // 发生日期没听到就先空着。
    PaperCard {
        // This card holds only static text: it states that the occurrence date is left empty and
        // that the app will not supply one.
        Text("原话里没提到的，App 不补", color = p.ink, style = MaterialTheme.typography.titleSmall)
        Text(
            "发生日期：没听到，先空着（生成时只记录 App 今天记下这件事的日期，不代表约定日期）。",
            color = p.inkSoft,
            style = MaterialTheme.typography.bodySmall
        )
    }

    // 签署方式由两个人自己选，App 不替你默认。
    PaperCard {
        Text("签署方式", color = p.ink, style = MaterialTheme.typography.titleSmall)
        Text("这件事两个人打算怎么签？App 不替你默认。", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
        // Only "in_person" and "remote" can be set from these chips. Until one is tapped,
        // signingMode can hold any other value, and canPreSignGate stays false.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = s.signingMode == "in_person",
                onClick = { vm.updateSigningMode("in_person") },
                label = { Text("当面签") },
                modifier = Modifier.testTag("sign-in_person"),
            )
            FilterChip(
                selected = s.signingMode == "remote",
                onClick = { vm.updateSigningMode("remote") },
                label = { Text("远程签") },
                modifier = Modifier.testTag("sign-remote"),
            )
        }
    }

    // 签前逐人确认：当面签由本人在同一设备上确认；远程签由对方在自己手机上确认，发起人不能代对方确认。
    PaperCard(elevated = true) {
        Text("签之前，每人确认自己的意思", color = p.ink, style = MaterialTheme.typography.titleMedium)
        val pre = s.signingMode
        // The explainer follows the chosen mode. The fallback text covers a mode not chosen yet by
        // describing both options.
        val modeExplainer = when (pre) {
            "in_person" -> "当面签说明：本方式不做短信验证，只适合小额、双方都在场；确认只记「本人操作（同一设备）」，不代表身份已验证。"
            "remote" -> "远程确认说明：对方会收到邀请链接，由对方本人在自己手机上验证并确认；发起人不能代对方确认；未完成前不出证明。"
            else -> "当面签说明：本方式不做短信验证，只适合小额、双方都在场，确认只记「本人操作（同一设备）」；远程签由对方本人手机验证确认。请先选签署方式。"
        }
        Text(modeExplainer, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
        // The warning needs both the content-changed flag and fewer confirmations than
        // participants. Once every participant has reconfirmed it disappears, even if the flag is
        // still set.
        if (s.contentChangedAfterConfirm && s.documentConfirmations.size < s.participants.size) {
            HintPanel(
                text = "内容改过了：签前逐人确认已清空，需要每个人重新确认（本人操作，同一设备）。",
                warning = true,
            )
        }
        Text("现在手机在谁手里？", color = p.inkMuted, style = MaterialTheme.typography.bodySmall)
        // The chip selection sets currentHolderId, which decides whose confirmation button appears
        // further down.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            s.participants.forEach { participant ->
                FilterChip(
                    selected = s.currentHolderId == participant.id,
                    onClick = { vm.setCurrentHolder(participant.id) },
                    label = { Text(if (participant.isRecorder) "在记录人手里" else "在${participant.name}手里") },
                )
            }
        }
        // There is one status row per participant. A participant counts as confirmed whenever
        // their id is a key in documentConfirmations.
        for (participant in s.participants) {
            val hasConfirmed = s.documentConfirmations.containsKey(participant.id)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(
                    participant.name + if (participant.isRecorder) "（本人/记录人）" else "（${participant.role.label}）",
                    color = p.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
                val isRemote = s.signingMode == "remote"
                // In remote mode, every participant whose id differs from the recorder's is
                // treated as remote. If there is no recorder, the null id never matches, so every
                // participant counts as remote.
                val isRemoteCounterparty = isRemote && ListenSession.recorder(s.participants)?.id != participant.id
                val status = when {
                    // Both non-null assertions rely on hasConfirmed having just found the key. The
                    // row shows the formatted confirmation time and the recorded method.
                    hasConfirmed -> "已确认（${formatClock(s.documentConfirmations[participant.id]!!.confirmedAt)}，${s.documentConfirmations[participant.id]!!.method}）"
                    isRemoteCounterparty -> "待对方本人确认（远程）"
                    else -> "待本人确认"
                }
                Text(
                    status,
                    color = if (hasConfirmed) p.pineGreen else p.sealRed,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // 远程模式下手机不在记录人手里时，不提供本机确认按钮。
        val holder = ListenSession.participant(s.participants, s.currentHolderId)
        val recorderForRemote = ListenSession.recorder(s.participants)
        val remote = s.signingMode == "remote"
        // There are three branches. A remote holder who is not the recorder gets no local confirm
        // button, only a switch back to the recorder. A holder who already confirmed gets a
        // notice. Anyone else gets the confirm button, which acts on the current holder through
        // vm.confirmDocumentAsHolder.
        if (holder != null) {
            val holderIsRecorder = recorderForRemote != null && holder.id == recorderForRemote.id
            if (remote && !holderIsRecorder) {
                // 远程：对方将在自己手机上通过链接本人确认。
                Text(
                    text = "对方将在自己的手机上通过邀请链接本人确认；发起人不能代确认；未完成前不出证明。",
                    color = p.sealRed,
                    style = MaterialTheme.typography.bodySmall)
                Text(
                    text = "远程模式不提供相对方的本机确认按钮；请等对方本人完成确认。",
                    color = p.inkSoft,
                    style = MaterialTheme.typography.bodySmall)
                // 只允许切回记录人自己确认。
                if (recorderForRemote != null) {
                    TextButton(onClick = { vm.setCurrentHolder(recorderForRemote.id) }) {
                        Text("手机在我手里，我确认", color = p.pineGreen)
                    }
                }
            } else if (s.documentConfirmations.containsKey(holder.id)) {
                Text(
                    text = if (remote) "${holder.name}已经在本机确认过了。"
                           else "${holder.name}已经确认过了。要换人确认，请把手机交给对方，再点上面的名字。",
                    color = p.inkMuted,
                    style = MaterialTheme.typography.bodySmall)
            } else {
                Text(
                    text = if (remote) "发起人本机确认（同一设备）" else "请把手机交给${holder.name}本人",
                    color = p.sealRed,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
                Text(
                    text = if (remote)
                        "发起人在自己手机上确认这份内容；对方将在自己手机上通过邀请链接本人确认，发起人不能代对方确认。"
                    else "记录人不能替${holder.name}确认；必须本人看过后点下面这个按钮。",
                    color = p.inkSoft,
                    style = MaterialTheme.typography.bodySmall)
                SecondaryPaperButton(
                    text = "我是${holder.name}本人，我认这份内容",
                    onClick = { vm.confirmDocumentAsHolder() },
                    modifier = Modifier.fillMaxWidth().testTag("confirm-document"),
                )
            }
        }
        // The closing status depends on the mode: remote needs only the initiator's confirmation,
        // while in-person needs everyone's.
        if (remote && initiatorDocumentConfirmed) {
            Text(
                text = "发起人已在本机确认自己看到的内容；生成文书后将进入详情/远程邀请，由对方在自己手机上本人确认。",
                color = p.pineGreen,
                style = MaterialTheme.typography.bodySmall)
        } else if (!remote && everyoneDocumentConfirmed) {
            Text(
                text = "每个人都已确认自己看到的内容（本人操作，同一设备）。",
                color = p.pineGreen,
                style = MaterialTheme.typography.bodySmall)
        }
    }

    // non-core：缺省不得写死为已确认/已核实，展示为推荐补充。
    val nonCore = remember(s.records, s.docKind) { ContractNonCore.items(s.records, s.docKind) }
    if (nonCore.isNotEmpty()) {
        PaperCard {
            Text("推荐补充（非核心，不阻断）", color = p.ink, style = MaterialTheme.typography.titleMedium)
            for (item in nonCore) {
                // The when has no else branch, so a new ContractNonCore.Status value would need
                // its own text here.
                val stateText = when (item.status) {
                    ContractNonCore.Status.UNMENTIONED -> "未写明（推荐补充）"
                    ContractNonCore.Status.MENTIONED_UNCONFIRMED -> "原话已提及，尚未确认（推荐补充）"
                }
                Text(
                    "· ${item.label}：$stateText（不阻断；不得当作已确认/已核实）",
                    color = p.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Any error message from the state is shown as a warning panel just above the blocker list.
    s.error?.let { message -> HintPanel(message, warning = true) }

    // 有阻断项时逐项列出。
    if (blockers.isNotEmpty()) {
        // The heading total sums itemCount over all blockers, both those that need confirmation
        // and those the recorder fills.
        PaperCard(elevated = true) {
            val total = blockers.sumOf { it.itemCount }
            Text("签之前还要处理这些（$total 项）", color = p.sealRed, style = MaterialTheme.typography.titleMedium)
            for (b in blockers) {
                Text("· ${b.title}", color = p.sealRed, style = MaterialTheme.typography.bodyMedium)
                Text(b.detail, color = p.inkSoft, style = MaterialTheme.typography.bodySmall)
            }
            // The footer wording depends on whether the listening-chain flow is enabled.
            Text(
                if (listeningChainOn)
                    "DEP-01 草稿模式：这些未确认项会随草稿保留；生成后由参与者本人 OTP 确认/改口；草稿不是完成、不生成证明。"
                else "未确认项不能签；可以先把草稿存下来，等补齐再签。",
                color = p.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // 草稿模式：先生成草稿，未确认项随草稿保留。
    if (listeningChainOn) {
        // On this path blockers never disable the button; it is disabled only while busySave is
        // true. The view model's submit is always called with false.
        HintPanel(
            text = "DEP-01 Draft-first：当前生成的是草稿（draft + listening pending），不是完成、不生成证明。生成后请把手机交给每位参与者本人 OTP 登录确认/改口自己的原话；全部确认 + 对方 OTP + 发起人确认后才完成并生成证明。",
            warning = true,
        )
        PrimarySealButton(
            text = if (s.busySave) "生成中…" else "生成草稿（待参与者本人 OTP 确认）",
            onClick = { vm.submit(false, onCreated) },
            modifier = Modifier.fillMaxWidth().testTag("generate-dep01-draft"),
            enabled = !s.busySave,
        )
    } else {
        // A blocker-based reason takes priority over a gate-based one. The gate reason then
        // follows the signing mode, using the same three cases as canPreSignGate.
        if (blockers.isNotEmpty() || !canPreSignGate) {
            val reason = if (blockers.isNotEmpty()) {
                val total = blockers.sumOf { it.itemCount }
                "还有 $total 项没确认，补齐后才能签；现在只能先存草稿。"
            } else {
                when {
                    s.signingMode == "remote" -> "远程模式：请先完成上方「发起人本机确认」，即可生成文书并进入详情发起远程邀请；也可先保存草稿；发起人不能代对方确认。"
                    s.signingMode == "in_person" -> "上面每个人本人都确认这份内容后，才能生成文书并进入签署。"
                    else -> "请先在上面选择签署方式（当面签或远程链接签），并完成本人确认。"
                }
            }
            HintPanel(
                text = reason,
                warning = true,
            )
        }
        // Signing is enabled only when the screen is not busy, there are no blockers and the
        // mode-specific gate is open. It calls submit with true.
        PrimarySealButton(
            text = if (s.busySave) "生成中…" else "生成文书并进入签署",
            onClick = { vm.submit(true, onCreated) },
            modifier = Modifier.testTag("generate-sign"),
            enabled = !s.busySave && blockers.isEmpty() && canPreSignGate,
        )
        // Saving a draft is always possible unless busy, and it calls submit with false. Only the
        // label changes in remote mode.
        SecondaryPaperButton(
            text = if (s.busySave) "保存中…" else if (s.signingMode == "remote") "保存草稿，进入远程邀请（对方之后本人确认）" else "先存草稿，等内容补齐再签",
            onClick = { vm.submit(false, onCreated) },
            modifier = Modifier.testTag("save-draft"),
            enabled = !s.busySave,
        )
    }
}

// Draws one source tag as a toggle button, with its detail lines shown below when expanded.
@Composable
fun SourceTagLine(
    key: String,
    tag: SourceTag,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // The palette comes from the composition local rather than a parameter, so callers pass only
    // the tag, the expanded flag and the toggle callback.
    val p = LocalGarvoLixPalette.current
    // Both confirmed kinds share the green pair. The when has no else branch, so a new SourceKind
    // value would need its own colour pair here.
    val (bg, fg) = when (tag.kind) {
        SourceKind.ORIGINAL_CONFIRMED, SourceKind.RELAYED_CONFIRMED ->
            p.pineGreenSoft to p.pineGreen
        SourceKind.APP_INFERRED -> p.amberSoft to p.amber
        SourceKind.USER_INPUT -> p.surface2 to p.inkSoft
        SourceKind.NEEDS_CONFIRM -> p.sealRedSoft to p.sealRed
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The whole tag text is the tap target. Tapping calls onToggle even when the tag has no
        // details to show.
        TextButton(onClick = onToggle) {
            Text(
                tag.text,
                style = MaterialTheme.typography.labelMedium,
                color = fg,
                modifier = Modifier
                    .background(bg, MaterialTheme.shapes.extraSmall)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        // Details appear only when the tag is expanded and has at least one line. Expanding an
        // empty tag draws nothing extra.
        if (expanded && tag.details.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(p.hintBg, MaterialTheme.shapes.small)
                    .padding(8.dp),
            ) {
                tag.details.forEach { d ->
                    Text(
                        d,
                        style = MaterialTheme.typography.labelSmall,
                        color = p.inkSoft,
                    )
                }
            }
        }
    }
}

// This part of the file holds one selectable row for an amount candidate: it draws the
// radio button, a headline built from the version label, and up to four source lines.
@Composable
fun AmountCandidateRow(
    candidate: AmountCandidate,
    selected: Boolean,
    onSelect: () -> Unit,
    testTag: String? = null,
) {
    val p = LocalGarvoLixPalette.current
    // The label comes from the first source whose versionLabel starts with "当前版本". Failing that,
    // it is the first non-null versionLabel of any source, or null if no source has one.
    val versionLabel = candidate.sources.firstOrNull { it.versionLabel?.startsWith("当前版本") == true }?.versionLabel
        ?: candidate.sources.firstNotNullOfOrNull { it.versionLabel }
    // Worked example: label "当前版本（改口后）" with display "2000 元" becomes "当前版本：2000 元（改口后）". The
    // "前一版" and "第 2 版" cases drop the rest of the label and add fixed wording. Other labels give
    // "label：display", and no label gives the display alone.
    val headline = versionLabel?.let {
        when {
            it.startsWith("当前版本") -> "当前版本：${candidate.display}${it.removePrefix("当前版本")}"
            it.startsWith("前一版") -> "前一版：${candidate.display}（说错，已保留）"
            it.startsWith("第 2 版") -> "第 2 版：${candidate.display}（改口后，待确认以哪一版为准）"
            else -> "$it：${candidate.display}"
        }
    } ?: candidate.display

    // The selected row gets the surface2 background so the current choice stands out beyond the
    // radio dot.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) p.surface2 else p.surface,
                MaterialTheme.shapes.small,
            )
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The test tag is attached only when the caller passes one.
        RadioButton(
            selected = selected,
            onClick = onSelect,
            modifier = if (testTag != null) Modifier.testTag(testTag) else Modifier,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
            Text(
                headline,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = p.ink,
            )
            // At most four sources are drawn. Each one says whether its speaker confirmed it and
            // appends its note after " · " when present.
            for (s: AmountSourceRef in candidate.sources.take(4)) {
                Text(
                    "· ${s.label}" +
                        (if (s.confirmedBySpeaker) "（本人确认说过这句）" else "（待本人确认）") +
                        s.note?.let { " · $it" }.orEmpty(),
                    style = MaterialTheme.typography.labelSmall,
                    color = p.inkMuted,
                )
            }
        }
    }
}

// Legacy organize screen: the core-element card, the clause list (hidden in
// receipt mode), the error hint and the submit button.

@Composable
fun LegacyOrganizeContent(
    s: AgreementDraftState,
    p: GarvoLixPalette,
    vm: AgreementDraftViewModel,
    onCreated: (String) -> Unit,
    mode: String,
    space: String,
) {
  // This form has plain editable fields with no source tags. Every change goes straight to the
  // view model's update methods.
  PaperCard {
    Text(
        "核对核心要素",
        style = MaterialTheme.typography.titleMedium,
        color = p.ink,
    )
    OutlinedTextField(
        value = s.title,
        onValueChange = vm::updateTitle,
        label = { Text("约定标题") },
        placeholder = { Text("如：小王借款约定") },
        modifier = Modifier.fillMaxWidth(),
    )
    // The amount is stored as raw text in amountYuan; any parsing is left to vm.updateAmount.
    OutlinedTextField(
        value = s.amountYuan,
        onValueChange = vm::updateAmount,
        label = { Text("金额（元）") },
        placeholder = { Text("2000 或 2000 或 2,000.00") },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    OutlinedTextField(
        value = s.reason,
        onValueChange = vm::updateReason,
        label = { Text("约定缘由") },
        placeholder = { Text("如：借款 / 货款 / 服务费欠条") },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = s.initiatorAlias,
        onValueChange = vm::updateInitiatorAlias,
        label = { Text("我的别名（甲方）") },
        modifier = Modifier.fillMaxWidth(),
    )
    // The counterparty is editable here and is written through the generic vm.update with a state
    // copy, unlike the read-only counterparty in OrganizeStageContent.
    OutlinedTextField(
        value = s.counterparty,
        onValueChange = { text -> vm.update { it.copy(counterparty = text) } },
        label = { Text("交易对方（可选）") },
        placeholder = { Text("昵称或手机号") },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = s.counterpartyPhone,
        onValueChange = vm::updateCounterpartyPhone,
        label = { Text("对方手机号（邀请签约）") },
        placeholder = { Text("11 位手机，便于对方在本应用接收邀请") },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    )
  }
  // The clause card is left out entirely when mode is "receipt".
  if (mode != "receipt") {
    PaperCard {
      Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
            "条款",
            style = MaterialTheme.typography.titleMedium,
            color = p.ink,
        )
        TextButton(onClick = { vm.addEmptyClause() }) {
          Text("＋ 加一条", color = p.accent, fontWeight = FontWeight.SemiBold)
        }
      }

      if (s.clauses.isEmpty()) {
        Text(
            "暂无附加条款，可点击右上角「＋ 加一条」补充约定。",
            color = p.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
      }

      // Each clause block is addressed by its list index for both removal and editing.
      s.clauses.forEachIndexed { index, clause ->
        Column(
            Modifier
                .fillMaxWidth()
                .background(p.surface2, MaterialTheme.shapes.small)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          Row(
              Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.SpaceBetween,
              verticalAlignment = Alignment.CenterVertically,
          ) {
            Text(
                "第 ${index + 1} 条",
                style = MaterialTheme.typography.labelMedium,
                color = p.inkSoft,
            )
            TextButton(onClick = { vm.removeClause(index) }) {
              Text("删除", color = p.seal)
            }
          }
          // Title and content are updated through separate named arguments, so each field edit
          // passes only its own value.
          OutlinedTextField(
              value = clause.title,
              onValueChange = { vm.updateClause(index, title = it) },
              label = { Text("标题") },
              modifier = Modifier.fillMaxWidth(),
          )
          // The read-aloud text joins the title and content with "。".
          ReadAloudSegment(
              segmentId = "draft_clause_$index",
              text = clause.title + "。" + clause.content,
          ) {
            OutlinedTextField(
                value = clause.content,
                onValueChange = { vm.updateClause(index, content = it) },
                label = { Text("内容") },
                modifier = Modifier.fillMaxWidth(),
            )
          }
        }
      }
    }
  }
  s.error?.let { HintPanel(text = it, warning = true) }
  // The submit button is disabled only while busySave is true; no blockers or confirmations are
  // checked in this form.
  PrimarySealButton(
      text = if (s.busySave) "生成中…" else "生成文书并进入签署",
      onClick = { vm.submit(false, onCreated) },
      enabled = !s.busySave,
  )
}

// 金额区：候选列表、参考信息、当前版本说明和金额输入框
@Composable
private fun AmountSection(s: AgreementDraftState, p: GarvoLixPalette, vm: AgreementDraftViewModel) {
    // distinct is the count of different amount statements among the candidates as AmountEvidence
    // works it out, and drives the "N 个说法" texts below.
    val distinct = AmountEvidence.distinctCount(s.amountCandidates)
    // 已选定某个候选，或记录人已手填
    val amountResolved = s.amountChoiceId != null || s.amountManual
    // 原话是否出现过金额改口，且本人还没选定哪个版本为准
    val versionPending = s.records.any { it.needsAmountVersionChoice } && !amountResolved
    // amountResolved means a candidate id is chosen or the recorder typed an amount.
    // versionPending means some record needs a version choice and neither of these has happened.
    PaperCard {
        Text("金额", style = MaterialTheme.typography.titleMedium, color = p.ink)
        // With a manual amount there may be no chosen candidate, in which case the line falls back
        // to amountYuan followed by "元". listenPicked holds when some record's chosenAmountCents
        // equals the chosen candidate's cents.
        if (amountResolved) {
            val chosen = s.amountCandidates.firstOrNull { it.id == s.amountChoiceId }
            val listenPicked = chosen?.let { c -> s.records.any { it.chosenAmountCents == c.cents } } ?: false
            val label = if (listenPicked) "本人选定当前版本：" else "已明确选定当前版本："
            Text(
                label + (chosen?.display ?: "${s.amountYuan} 元") + if (listenPicked) "（在「听」里由本人选定）" else "（理页明确选定）",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = p.pineGreen,
            )
            // Worked example: distinct 3 leaves 2 other statements. A manual amount with no
            // candidates gives distinct 0, which is floored to 0 rather than -1, so no extra line
            // is drawn.
            val others = (distinct - 1).coerceAtLeast(0)
            if (others > 0) {
                Text(
                    "原话里另有 $others 个金额说法（含分摊/旧版），" +
                        "App 不会替你判断用途；旧版已保留可查。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.inkMuted,
                )
            }
        } else if (distinct > 1) {
            // Unresolved with more than one statement, the card says plainly that the app did not
            // pick one.
            Text(
                "金额有 $distinct 个说法，App 没有替你选",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = p.sealRed,
            )
        }
        // The version-pending warning is independent of the branches above and can appear together
        // with the "N 个说法" line.
        if (versionPending) {
            // 有原话改口但本人没选版本 → 当前版本未定
            Text(
                "还有改口没选定：「以哪一版为准」要由说话人本人在「听」里点，记录人不能替他选。",
                style = MaterialTheme.typography.bodySmall, color = p.sealRed,
            )
            Text(
                "当前版本：还没选（待确认以哪一版为准）",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                color = p.sealRed,
            )
        }

        // With no candidates at all, only this hint, the source tag and the input field remain.
        if (s.amountCandidates.isEmpty()) {
            Text(
                "原话里没听到能确定的金额，先空着；之后请让本人补说再确认。",
                style = MaterialTheme.typography.bodySmall, color = p.inkMuted,
            )
        } else {
            // 可选定的金额候选
            val selectable = s.amountCandidates.filter { !it.isReference }
            // 参考价候选：只展示，不可选
            val reference = s.amountCandidates.filter { it.isReference }
            // Only non-reference candidates become radio rows. remember keyed on vm and the
            // candidate keeps each onSelect lambda stable across recompositions.
            selectable.forEach { c ->
                AmountCandidateRow(
                    candidate = c,
                    selected = s.amountChoiceId == c.id,
                    onSelect = remember(vm, c) { { vm.chooseAmountCandidate(c) } },
                    testTag = "amount-candidate-${c.cents}",
                )
            }
            if (reference.isNotEmpty()) {
                Text(
                    "原话里的参考信息（如购买价/原价/“约”值；不计入金额版本，未核实）：",
                    style = MaterialTheme.typography.bodySmall, color = p.inkMuted,
                )
                reference.forEach { c ->
                    val note = c.sources.mapNotNull { it.note }.distinct().joinToString("；").ifBlank { "参考信息" }
                    // The note joins each distinct non-null source note with "；". It falls back to
                    // "参考信息" when no note exists.
                    Text(
                        "· ${c.display} —— $note",
                        style = MaterialTheme.typography.labelSmall, color = p.inkMuted,
                        modifier = Modifier.testTag("amount-reference-${c.cents}"),
                    )
                }
            }
        }

        // The toggle lambda is remembered with vm as key so the tag line receives the same
        // callback instance on each recomposition.
        SourceTagLine("amount", amountSourceTag(s), s.expandedTagKey == "amount",
            remember(vm) { { vm.toggleTag("amount") } })

        // Typing here sends the raw text to vm.updateAmount.
        OutlinedTextField(
            value = s.amountYuan,
            onValueChange = remember(vm) { { v: String -> vm.updateAmount(v) } },
            label = { Text("金额（元）") },
            placeholder = { Text("0.00") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth().testTag("draft-amount"),
        )
        // 显示「当前版本」状态，区分已选定 / 手填 / 在「听」里选定 / 还没选
        val versionStatus = when {
            // The checks run in order: a chosen candidate first, then manual entry, then any
            // record with a chosen amount, else "还没选". The first matching case sets the status
            // line.
            s.amountChoiceId != null -> "当前版本：${s.amountYuan} 元（已明确选定，旧版/参考价已保留可查）"
            s.amountManual -> "当前版本：${s.amountYuan} 元（记录人手填，还没有本人确认）"
            s.records.any { it.chosenAmountCents != null } -> "当前版本：${s.amountYuan} 元（本人在「听」里已选定）"
            else -> "当前版本：还没选"
        }
        Text(versionStatus, style = MaterialTheme.typography.labelSmall, color = p.inkMuted)
    }
}

// Builds the source tag that explains where the currently chosen amount came from.
private fun amountSourceTag(state: AgreementDraftState): SourceTag {
    // The candidate is looked up by amountChoiceId. A null id or an id missing from the list both
    // give null.
    val current = state.amountCandidates.firstOrNull { it.id == state.amountChoiceId }
    // Without a chosen candidate the tag is USER_INPUT with one explanatory detail if the amount
    // was typed, otherwise NEEDS_CONFIRM with no details.
    if (current == null) {
        return if (state.amountManual) {
            SourceTag(
                SourceKind.USER_INPUT,
                "来源：记录人填写，还没有本人确认",
                listOf("这个金额是记录人填的，不是原话里确认过的数。"),
            )
        } else {
            SourceTag(SourceKind.NEEDS_CONFIRM, "来源：还没确定金额（没听到 / 待确认）", emptyList())
        }
    }
    // The match is by cents, not by candidate id, so any record that picked the same amount
    // counts.
    val pickedOnTape = state.records.any { it.chosenAmountCents == current.cents }
    // The label uses the first source's label or "原话". The details list every source, each with
    // its note after " · " when present.
    return SourceTag(
        SourceKind.ORIGINAL_CONFIRMED,
        "来源：" + (current.sources.firstOrNull()?.label ?: "原话") +
            if (pickedOnTape) "（本人在「听」里选定为当前版本）" else "（理页明确选定为当前版本）",
        current.sources.map { s -> "原话：" + s.label + (s.note?.let { " · $it" } ?: "") },
    )
}

@Composable
private fun ClauseCard(
    clause: DraftClause,
    index: Int,
    expanded: Boolean,
    onToggleTag: () -> Unit,
    onUpdate: (String?, String?) -> Unit,
    onRemove: () -> Unit,
) {
    val p = LocalGarvoLixPalette.current
    // User edits win; any source that is not a confirmed one is shown as app-inferred.
    val tag = if (clause.editedByUser) {
        // A user-edited clause keeps its stored sourceText as the tag text but is coloured as user
        // input.
        SourceTag(SourceKind.USER_INPUT, clause.sourceText)
    } else when (clause.sourceKind) {
        SourceKind.ORIGINAL_CONFIRMED -> SourceTag(SourceKind.ORIGINAL_CONFIRMED, clause.sourceText)
        SourceKind.RELAYED_CONFIRMED -> SourceTag(SourceKind.RELAYED_CONFIRMED, clause.sourceText)
        else -> SourceTag(SourceKind.APP_INFERRED, clause.sourceText)
    }

    // Each clause is drawn as a padded block on surface2 with its header, source tag, title field
    // and content field.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.surface2, MaterialTheme.shapes.small)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // The header wording follows confirmedSource, a flag separate from sourceKind, so the
            // header and the tag colour come from different fields.
            Text(
                "第 ${index + 1} 条" + if (clause.confirmedSource) "（本人确认过的原话）" else "（App 整理）",
                color = p.inkSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            // Delete is offered only for clauses whose confirmedSource is false.
            if (!clause.confirmedSource) TextButton(onClick = onRemove) { Text("删", color = p.inkMuted) }
        }
        SourceTagLine("clause-$index", tag, expanded, onToggleTag)
        // Title edits pass null for the content, and content edits pass null for the title, so
        // each callback carries only the field that changed.
        OutlinedTextField(value = clause.title, onValueChange = { onUpdate(it, null) }, modifier = Modifier.fillMaxWidth(), label = { Text("标题") })
        // The content field is wrapped for read-aloud with the title and content joined by "。",
        // keyed by the clause index.
        ReadAloudSegment(segmentKey = "draft_clause_$index", readText = "${clause.title}。${clause.content}") {
            OutlinedTextField(value = clause.content, onValueChange = { onUpdate(null, it) }, modifier = Modifier.fillMaxWidth(), label = { Text("内容") }, minLines = 2)
        }
    }
}
