/*
 * Wraps removal of a lifecycle observer as a Compose DisposableEffectResult, so that when the
 * effect leaves composition, dispose detaches the observer from the owner's lifecycle.
 */
package com.garvolix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class AgreementDetailDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
