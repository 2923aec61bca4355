/*
 * Holds the enterprise space screen state in one flow and fills it from two repository calls made
 * in order: the profile first, then the first page of enterprise agreements. A role switch writes
 * the new role to the state at once and saves it through a profile update. On success it runs the
 * same load again, and on failure it puts back the earlier role. Every write goes through update,
 * so each change is a copy of the latest state.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AppException
import com.garvolix.app.data.UpdateProfileRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 企业模式空间 ViewModel。
 *
 *   - load(): 先取个人资料，再取企业模式合同列表，
 *             把角色 + 企业信息 + 企业合同填进 state。
 *   - switchRole(role): 切换企业角色，成功后重新加载。
 */
class EnterpriseSpaceViewModel(
    private val repo: AgreementRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(EnterpriseSpaceState())
    val state: StateFlow<EnterpriseSpaceState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Both error fields are cleared so a retry hides the last message while loading, and
            // profileLoaded and the earlier items stay as they were.
            _state.update { it.copy(loading = true, profileError = null, error = null) }
            val profileRes = repo.getProfile()
            val profile = profileRes.getOrElse { e ->
                val msg = (e as? AppException)?.message ?: e.message ?: "企业信息加载失败，请检查网络后重试"
                _state.update { it.copy(loading = false, profileError = msg) }
                // A failed profile ends the coroutine here, so the agreement list is not requested
                // and items keep their previous contents.
                return@launch
            }
            // 企业合同拉第一页 40 份
            val agreementsRes = repo.listAgreements(space = "enterprise", limit = 40)
            // A list failure keeps the previous items and sets only error; a success without
            // items yields an empty list.
            _state.update {
                // activeRole takes the member's role when the profile has a member, and otherwise
                // the profile's activeEnterpriseRole. A list failure that is not an AppException
                // gets the fixed text, and its own message is not used.
                it.copy(
                    loading = false,
                    profileLoaded = true,
                    profileError = null,
                    enterprise = profile.enterprise,
                    enterpriseMember = profile.enterpriseMember,
                    activeRole = profile.enterpriseMember?.role ?: profile.profile.activeEnterpriseRole,
                    items = agreementsRes.getOrNull()?.items
                        ?: if (agreementsRes.isFailure) it.items else emptyList(),
                    error = agreementsRes.exceptionOrNull()?.let { e ->
                        (e as? AppException)?.message ?: "企业合同加载失败"
                    },
                )
            }
        }
    }

    /** 切换企业角色，通过 UpdateProfile 持久化。 */
    fun switchRole(role: String) {
        viewModelScope.launch {
            // This is read before the optimistic write so a failed update can restore it. For
            // example, switching from role A to role B and failing shows A again.
            val previousRole = _state.value.activeRole
            _state.update { it.copy(activeRole = role) }
            repo.updateProfile(
                UpdateProfileRequest(activeSpace = "enterprise", activeEnterpriseRole = role)
            ).onSuccess {
                // 成功后重新加载以反映角色切换。
                load()
            }.onFailure { e ->
                _state.update {
                    // The error field is shared with list failures from load, so whichever failure
                    // happened last is the one shown.
                    it.copy(
                        activeRole = previousRole,
                        error = (e as? AppException)?.message ?: e.message ?: "角色切换失败",
                    )
                }
            }
        }
    }
}
