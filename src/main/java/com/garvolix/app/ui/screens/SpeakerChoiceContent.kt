/*
 * Renders the speaker picker for the draft: a chip for each participant, a line saying whose words
 * are being recorded and, for a recorder, controls for relay mode and its target. This class holds
 * no selection state. The active speaker comes in as a constructor value and the relay flag and
 * target come from s. Every chip only calls a view-model setter: selectSpeaker, setRelayMode or
 * setRelayTarget. The status label, its colour and the warning are all computed from those same
 * inputs, so they match the chips within one composition.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvolix.app.data.DraftParticipant
import com.garvolix.app.data.ListenSession
import com.garvolix.app.ui.theme.GarvoLixPalette

/** 「现在是谁在说」：点选说话人，记录人可切换本人原话或替人转述。 */
class SpeakerChoiceContent(
    private val p: GarvoLixPalette,
    private val active: DraftParticipant?,
    private val s: AgreementDraftState,
    private val vm: AgreementDraftViewModel,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The class implements a plain function type, so the column scope arrives as an ordinary
     * argument; with() brings it back as receiver for the calls below.
     */
    @Composable
    override fun invoke(paperCard: ColumnScope) {
        with(paperCard) {
            Text(
                "现在手机在谁手里，就点谁",
                style = MaterialTheme.typography.titleSmall,
                color = p.ink,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip counts as selected when its id equals the active participant's id. When
                // active is null, no chip is selected.
                s.participants.forEach { person ->
                    FilterChip(
                        selected = active?.id == person.id,
                        onClick = { vm.selectSpeaker(person.id) },
                        label = { Text(person.name, style = MaterialTheme.typography.labelMedium) },
                        modifier = Modifier.testTag("speaker-${person.id}"),
                    )
                }
            }
            // Branch order matters here. A missing speaker wins over relay mode, so "还没选" shows
            // even when s.relayMode is true. In relay mode, if the lookup by relayTargetId finds
            // no participant, for example after the target was cleared to "", the name falls back
            // to "对方".
            val recorderLabel = when {
                active == null -> "还没选"
                s.relayMode ->
                    "记录人 ${active.name} 替 ${ListenSession.participant(s.participants, s.relayTargetId)?.name ?: "对方"} 转述"
                else -> "${active.name} 的本人原话"
            }
            // The text turns sealRed in relay mode, the same colour as the relay warning further
            // down.
            Text(
                "现在记的是：$recorderLabel",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = if (s.relayMode) p.sealRed else p.ink,
            )
            // The relay controls show only when the active participant has isRecorder set to true.
            // For anyone else, a relay mode already stored in s still shapes the label above but
            // cannot be changed here.
            if (active?.isRecorder == true) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // asRelay is found by matching the string against "替人转述". If that literal
                    // changes in the list but not in the comparison, asRelay is always false and
                    // the relay chip can never switch relay on.
                    listOf("本人原话", "替人转述").forEach { option ->
                        val asRelay = option == "替人转述"
                        // Choosing 本人原话 turns relay off and then clears the target with an empty
                        // id. A later switch back to relay therefore starts with no target, and
                        // the label shows the fallback "对方".
                        FilterChip(
                            selected = s.relayMode == asRelay,
                            onClick = {
                                vm.setRelayMode(asRelay)
                                if (!asRelay) vm.setRelayTarget("")
                            },
                            label = { Text(option, style = MaterialTheme.typography.labelMedium) },
                            modifier = Modifier.testTag("relay-${if (asRelay) "on" else "off"}"),
                        )
                    }
                }
                if (s.relayMode) {
                    Text("替谁转述？", style = MaterialTheme.typography.bodySmall, color = p.inkMuted)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The target chips list every participant, including the active recorder.
                        // Nothing here stops the recorder from being picked as their own relay
                        // target.
                        s.participants.forEach { other ->
                            FilterChip(
                                selected = s.relayTargetId == other.id,
                                onClick = { vm.setRelayTarget(other.id) },
                                label = { Text(other.name, style = MaterialTheme.typography.labelMedium) },
                                modifier = Modifier.testTag("relay-target-${other.id}"),
                            )
                        }
                    }
                    // With no matching target the fallback here is "本人", not the "对方" used in the
                    // status label above.
                    val target = ListenSession.participant(s.participants, s.relayTargetId)?.name ?: "本人"
                    Text(
                        "转述只是转述：要等${target}本人确认，记录人不能替他确认。",
                        style = MaterialTheme.typography.bodySmall,
                        color = p.sealRed,
                    )
                }
            }
        }
    }
}
