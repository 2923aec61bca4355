package com.garvolix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.garvolix.app.Graph
import com.garvolix.app.data.AppException
import com.garvolix.app.data.CommercialRules
import com.garvolix.app.data.PromoterProfileView
import com.garvolix.app.data.PromoterReferrerView
import com.garvolix.app.data.UpdateProfileRequest
import com.garvolix.app.data.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reloads billing availability, the promoter profile and the bound referrer one after another.
// A failure only switches a service to DISABLED when the server reports it as disabled;
// any other failure keeps the current state.
internal fun refreshCommercialOverlay(
    scope: CoroutineScope,
    billingState: MutableState<CommercialRules.Phase3ServiceState>,
    promoterState: MutableState<CommercialRules.Phase3ServiceState>,
    promoterProfile: MutableState<PromoterProfileView?>,
    boundReferrer: MutableState<PromoterReferrerView?>,
) {
    scope.launch {
        // The three calls run in sequence in one coroutine, so a slow tiers request delays the
        // promoter and referrer loads.
        Graph.commercialRepo.getTiersResponse()
            .onSuccess { _ ->
                billingState.value = CommercialRules.Phase3ServiceState.ENABLED
            }
            .onFailure { e ->
                val ex = e as? AppException
                // Errors that are not AppException never count as disabled.
                billingState.value =
                    if (ex != null && CommercialRules.isBillingDisabled(ex.code, ex.errorCode)) {
                        CommercialRules.Phase3ServiceState.DISABLED
                    } else {
                        billingState.value
                    }
            }
        Graph.commercialRepo.getPromoterMe()
            .onSuccess {
                promoterState.value = CommercialRules.Phase3ServiceState.ENABLED
                // The profile is replaced only on success; after a failure, even one that disables
                // the service, the last loaded profile stays.
                promoterProfile.value = it
            }
            .onFailure { e ->
                val ex = e as? AppException
                promoterState.value =
                    if (ex != null && CommercialRules.isPromoterDisabled(ex.code, ex.errorCode)) {
                        CommercialRules.Phase3ServiceState.DISABLED
                    } else {
                        promoterState.value
                    }
            }
        // Failures are ignored here, so a previously resolved referrer stays shown.
        Graph.commercialRepo.getMyReferrer()
            .onSuccess { boundReferrer.value = it.resolved() }
    }
}

// Sends the profile patch, reports the updated profile to the caller and shows the outcome.
internal fun savePatch(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    onProfileUpdated: (UserProfile) -> Unit,
    req: UpdateProfileRequest,
) {
    scope.launch {
        busy.value = true
        // Clears the previous outcome so an old message is not shown while the request runs.
        msg.value = null
        Graph.agreementRepo.updateProfile(req)
            .onSuccess {
                onProfileUpdated(it.profile)
                msg.value = "设置已保存"
            }
            .onFailure { msg.value = it.message ?: "保存失败" }
        // Reached after either outcome.
        busy.value = false
    }
}
