package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.ui.components.PaperCard

/**
 * Passing s as a State, not a value, lets the card content read the current state each time it
 * composes.
 */
internal class EnterpriseAuthScreen8(
    private val me: EnterpriseMeResponse,
    private val vm: EnterpriseAuthViewModel,
    private val confirmRevokeId: MutableState<String?>,
    private val s: State<EnterpriseAuthState>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C308@15521L1660,308@15475L1706:EnterpriseAuthScreen.kt#u1hp33")
        // The body runs unless the flags report no change and the composer allows skipping; item
        // is never read.
        if (((changed and 17) xor 16) != 0 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(
                931366380,
                changed,
                -1,
                "com.garvolix.app.ui.screens.EnterpriseAuthScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EnterpriseAuthScreen.kt:308)"
            )
            // The fixed key keeps one content lambda across recompositions and refreshes its
            // captured values.
            PaperCard(
                Modifier.fillMaxWidth(),
                false,
                null,
                rememberComposableLambda(
                    1474255630,
                    true,
                    EnterpriseAuthScreen8Content(
                        me,
                        vm,
                        confirmRevokeId,
                        s
                    ),
                    composer,
                    54
                ),
                composer,
                3078,
                6
            )
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // A skip must still move past this group so the card emitted earlier is kept.
            composer.skipToGroupEnd()
        }
    }

}
