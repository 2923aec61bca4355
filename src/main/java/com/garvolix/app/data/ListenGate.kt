package com.garvolix.app.data

/**
 * Estado do bloqueio de escuta: se está bloqueado, com título, motivos,
 * registros e rótulos pendentes e os resumos de confirmação por pessoa.
 */
data class ListenGate(
    val blocked: Boolean,
    val headline: String,
    val reasons: List<String>,
    val pendingRecordIds: List<String>,
    val pendingLabels: List<String>,
    val summaries: List<PersonConfirmationSummary>,
)
