package com.garvolix.app.ui.screens

import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.data.EnterpriseLookupItem
import com.garvolix.app.data.EnterpriseMeResponse

/** B2B POC 记录的全部 UI 状态。 */
data class B2bPocState(
    val loading: Boolean = true,
    val loadError: String? = null,
    val me: EnterpriseMeResponse? = null,
    val meError: String? = null,
    val scope: String = "sent",
    val items: List<B2bPocRecordView> = emptyList(),
    val selected: B2bPocRecordView? = null,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val creating: Boolean = false,
    val error: String? = null,
    val actionError: String? = null,
    val message: String? = null,
    val busy: Boolean = false,
    val knownEnterpriseNames: Map<String, String> = emptyMap(),
    // create form
    val cpQuery: String = "",
    val cpResults: List<EnterpriseLookupItem> = emptyList(),
    val cpSelected: EnterpriseLookupItem? = null,
    val cpSearching: Boolean = false,
    val amountYuan: String = "",
    val servicePeriod: String = "",
    val serviceItemsText: String = "",
    val acknowledge: Boolean = false,
    // confirm / decline
    val confirmNote: String = "",
    val showDecline: Boolean = false,
    val declineReason: String = "",
)
