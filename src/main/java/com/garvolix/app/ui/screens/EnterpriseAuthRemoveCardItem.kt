package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.ui.components.PaperCard

/**
 * Puts EnterpriseAuthMembers in a full-width card. confirmRemoveId is passed as the caller's
 * MutableState rather than its value, so the content can change it and the owner sees the change.
 */
internal class EnterpriseAuthRemoveCardItem(
    private val me: EnterpriseMeResponse,
    private val vm: EnterpriseAuthViewModel,
    private val confirmRemoveId: MutableState<String?>,
    private val state: State<EnterpriseAuthState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        PaperCard(Modifier.fillMaxWidth()) {
            EnterpriseAuthMembers(me, vm, confirmRemoveId, state)
        }
    }
}
