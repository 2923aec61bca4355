/*
 * Supplies one lazy-list item as a function object that draws a full-width PaperCard holding
 * EnterpriseAuthColumnContent, passing along the response, view model, revoke-id holder and state
 * it was built with.
 */
package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.ui.components.PaperCard

internal class EnterpriseAuthAuthorizationsCardItem(
    private val me: EnterpriseMeResponse,
    private val vm: EnterpriseAuthViewModel,
    private val confirmRevokeId: MutableState<String?>,
    private val s: State<EnterpriseAuthState>
) : @Composable (LazyItemScope) -> Unit {
    // item is never read.
    @Composable
    override fun invoke(item: LazyItemScope) {
        PaperCard(
            Modifier.fillMaxWidth(),
            false,
            null,
        ) {
            // Both state holders are handed on without being read here, so any recomposition
            // driven by their values happens inside this content rather than in the card.
            EnterpriseAuthColumnContent(
                me,
                vm,
                confirmRevokeId,
                s
            )
        }
    }

}
