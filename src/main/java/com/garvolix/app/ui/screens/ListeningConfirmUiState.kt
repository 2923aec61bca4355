package com.garvolix.app.ui.screens

import com.garvolix.app.data.ListeningChainView
import com.garvolix.app.data.ListeningPendingResponse
import com.garvolix.app.data.ListeningViewer

/** UI state for the listening confirmation screen. */
data class ListeningConfirmUiState(
  val loading: Boolean = true,
  val busy: Boolean = false,

  // Pending section.
  val pending: ListeningPendingResponse? = null,

  // Selected agreement detail (null until one is chosen).
  val selectedAgreementId: String? = null,
  val chain: ListeningChainView? = null,
  val viewer: ListeningViewer? = null,

  // Inline record edit state: the record currently open for editing + its in-progress buffer.
  val editingRecordKey: String? = null,
  val editingText: String = "",

  val message: String? = null,
  val error: String? = null,

  // Completion state of the selected agreement.
  val selectedCompleted: Boolean = false,
  val selectedTitle: String = "",
  val selectedEvidenceSha: String? = null,

  // Hash proof; null means not yet fetched.
  val proofJson: String? = null,
  val proofBusy: Boolean = false,
  val proofError: String? = null,

  // Record currently being rejected + the reason buffer.
  val rejectRecordKey: String? = null,
  val rejectReason: String = "",
)
