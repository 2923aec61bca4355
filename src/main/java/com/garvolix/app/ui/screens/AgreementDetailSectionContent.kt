/*
 * Draws a reading directory for an agreement detail screen: a heading naming the current section,
 * then a row of three text buttons that animate a shared ScrollState to the top, to the clauses
 * offset or to the proof offset. The clauses and proof buttons read their targets from
 * MutableIntState values supplied by the caller, and each does nothing while its value is zero or
 * below. Scroll animations are launched in the given coroutine scope. A button label turns seal
 * red only when its text equals the current section string.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garvolix.app.ui.theme.GarvoLixPalette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AgreementDetailSectionContent(
    private val currentSection: String,
    private val palette: GarvoLixPalette,
    private val scope: CoroutineScope,
    private val detailScroll: ScrollState,
    private val clausesY: MutableIntState,
    private val proofY: MutableIntState,
) {
    @Composable
    fun ColumnScope.PaperCardContent() {
        Text(
            "阅读目录 · 当前：$currentSection",
            color = palette.ink,
            style = MaterialTheme.typography.titleSmall
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The handler is remembered per scope and scroll state, so recomposition reuses it; it
            // always scrolls to offset 0.
            TextButton(onClick = remember(scope, detailScroll) {
                {
                    scope.launch {
                        animateToTop(detailScroll)
                    }
                }
            }) {
                currentSectionLabel(currentSection, palette)
            }
            // clausesY is not a remember key, but its value is read at click time, so a later
            // update to the offset still applies to the remembered handler.
            TextButton(
                onClick = remember(scope, detailScroll) {
                    {
                        // Only jump once the clauses section has been laid out
                        if (clausesY.intValue > 0) {
                            scope.launch {
                                // The offset is read again inside the coroutine, so a value of 640
                                // scrolls to pixel 640, and ScrollState clamps targets beyond its
                                // maximum.
                                animateToClauses(
                                    detailScroll,
                                    clausesY
                                )
                            }
                        }
                    }
                },
                modifier = Modifier.testTag("directory-clauses")
            ) {
                clausesLabel(currentSection, palette)
            }
            // Same pattern as the clauses button, keyed the same way and reading proofY at click
            // time.
            TextButton(
                onClick = remember(scope, detailScroll) {
                    {
                        // Only jump once the proof section has been laid out
                        if (proofY.intValue > 0) {
                            scope.launch {
                                animateToProof(
                                    detailScroll,
                                    proofY
                                )
                            }
                        }
                    }
                },
                modifier = Modifier.testTag("directory-proof")
            ) {
                proofLabel(currentSection, palette)
            }
        }
    }
}

/**
 * Each helper suspends until the scroll animation finishes or its coroutine is cancelled.
 */
private suspend fun animateToTop(scroll: ScrollState) = scroll.animateScrollTo(0)

private suspend fun animateToClauses(scroll: ScrollState, clausesY: MutableIntState) =
    scroll.animateScrollTo(clausesY.intValue)

private suspend fun animateToProof(scroll: ScrollState, proofY: MutableIntState) =
    scroll.animateScrollTo(proofY.intValue)

/** A directory label in seal red when its section is the current one. */
@Composable
private fun SectionLabel(label: String, currentSection: String, palette: GarvoLixPalette) {
    // Uses exact string equality, so a currentSection that matches none of the three labels leaves
    // every label muted.
    Text(
        label,
        color = if (label == currentSection) palette.sealRed else palette.inkMuted,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Fixed label for the scroll-to-top button, highlighted only when currentSection holds this same
 * text.
 */
@Composable
private fun currentSectionLabel(currentSection: String, palette: GarvoLixPalette) =
    SectionLabel("概览", currentSection, palette)

/**
 * Fixed label for the clauses button.
 */
@Composable
private fun clausesLabel(currentSection: String, palette: GarvoLixPalette) =
    SectionLabel("条款", currentSection, palette)

/**
 * Fixed label for the proof button.
 */
@Composable
private fun proofLabel(currentSection: String, palette: GarvoLixPalette) =
    SectionLabel("证明", currentSection, palette)
