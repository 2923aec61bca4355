package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel

class AgreementDraftViewModel : ViewModel() {

    /**
     * Both this companion and rethrow are private, so only code inside this class can call
     * rethrow.
     */
    private companion object {
        /**
         * Helper para relanzar un [Throwable] sin "envolverlo" como causa en una [RuntimeException],
         * hack estándar para re-lanzar tipos checked en Java.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T : Throwable> Throwable.rethrow(): Nothing = throw this as T
    }
}
