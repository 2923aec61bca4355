package com.garvolix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.data.EnterpriseStateView
import com.garvolix.app.ui.components.PaperCard
import com.garvolix.app.ui.theme.GarvoLixPalette

internal class EnterpriseAuthScreen9(
    private val me: EnterpriseMeResponse,
    private val ent: EnterpriseStateView,
    private val vm: EnterpriseAuthViewModel,
    private val p: GarvoLixPalette,
    private val s: State<EnterpriseAuthState>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C328@17277L4372,328@17231L4418:EnterpriseAuthScreen.kt#u1hp33")
        // Recomposes when the flags report a change or skipping is not allowed; otherwise the
        // earlier output is reused.
        if (((changed and 17) xor 16) != 0 || !composer.skipping) {
            // The start and end trace calls use the same check, so they stay paired when tracing
            // begins mid-body.
            if (isTraceInProgress()) traceEventStart(
                813729611,
                changed,
                -1,
                "com.garvolix.app.ui.screens.EnterpriseAuthScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EnterpriseAuthScreen.kt:328)"
            )
            // The content lambda's fixed key keeps it stable across recompositions while me, ent,
            // vm, p and s are updated.
            PaperCard(
                Modifier.fillMaxWidth(),
                false,
                null,
                rememberComposableLambda(
                    1356618861,
                    true,
                    EnterpriseAuthScreen9Content(
                        me,
                        ent,
                        vm,
                        p,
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
            // Skipping keeps the group's slots, so the existing card and its content are left in
            // place.
            composer.skipToGroupEnd()
        }
    }

}
