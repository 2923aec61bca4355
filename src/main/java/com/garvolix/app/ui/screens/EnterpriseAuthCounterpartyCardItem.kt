/*
 * Lays out the enterprise counterparty content as one lazy-list row inside a full-width paper
 * card. The class is a composable function object, so an instance can stand where an item content
 * lambda is expected. The item scope it receives is never read.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.data.EnterpriseStateView
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.GarvoLixPalette

internal class EnterpriseAuthCounterpartyCardItem(
    private val me: EnterpriseMeResponse,
    private val ent: EnterpriseStateView,
    private val vm: EnterpriseAuthViewModel,
    private val p: GarvoLixPalette,
    private val s: State<EnterpriseAuthState>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        PaperCard(
            Modifier.fillMaxWidth(),
            false,
            null,
        ) {
            // EnterpriseAuthCounterpartyContent returns a function, which is applied at once to
            // the card's content receiver, so its UI is placed inside this card.
            EnterpriseAuthCounterpartyContent(
                me,
                ent,
                vm,
                p,
                s
            )(this)
        }
    }

}
