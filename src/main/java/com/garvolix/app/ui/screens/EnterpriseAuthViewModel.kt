/*
 * A ViewModel that drives the enterprise screen through one state flow: certification, members,
 * authorizations, counterparty links and seals. load fetches the enterprise profile. Every action
 * goes through runAction, which sets busy, runs one repository call and shows either a success
 * message or an error. After a success it reloads the profile through load. Form fields are edited
 * through set and read from the current state only when an action runs.
 */
package com.garvolix.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.AppException
import com.garvolix.app.data.EnterpriseAuthorizationCreateRequest
import com.garvolix.app.data.EnterpriseCertSubmitRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EnterpriseAuthViewModel(private val repo: AgreementRepository) : ViewModel() {
  /**
   * Single source of truth for the screen, and update applies each change atomically against the
   * latest value.
   */
  private val _state = MutableStateFlow(EnterpriseAuthState())
  val state: StateFlow<EnterpriseAuthState> = _state.asStateFlow()

  fun load() {
    viewModelScope.launch {
      // message is left alone, so the message from a finished action survives the reload
      // that follows it.
      _state.update { it.copy(loading = true, error = null) }
      repo.enterpriseMe().onSuccess { me ->
        _state.update {
          it.copy(
            loading = false,
            me = me,
            error = null,
            companyName = if (it.companyName.isBlank()) me.enterprise.companyName else it.companyName,
            sealName = if (it.sealName.isBlank()) me.enterprise.sealName else it.sealName,
          )
        }
      }.onFailure { e ->
        _state.update { it.copy(loading = false, error = (e as? AppException)?.message ?: "企业信息加载失败") }
      }
    }
  }

  /**
   * Lets the UI apply any transform to the state, for example editing one form field with
   * it.copy(uscc = text).
   */
  fun set(block: (EnterpriseAuthState) -> EnterpriseAuthState) {
    _state.update(block)
  }

  /**
   * Each action clears both error and message first, so only the outcome of the latest action is
   * shown. A failure that is not an AppException falls back to the generic text.
   */
  private fun runAction(action: suspend () -> Result<Unit>, ok: String) {
    viewModelScope.launch {
      _state.update { it.copy(busy = true, error = null, message = null) }
      action().onSuccess {
        _state.update { x -> x.copy(busy = false, message = ok) }
        // load starts its own coroutine, so this one ends at once: busy is already false while
        // loading turns true for the refresh.
        load()
      }.onFailure { e ->
        _state.update { it.copy(busy = false, error = (e as? AppException)?.message ?: "操作失败") }
      }
    }
  }

  fun submitCertification() {
    runAction({
      // Blank optional names are sent as null, while the company name and uscc are sent trimmed
      // even if empty.
      val req = EnterpriseCertSubmitRequest(
        companyName = _state.value.companyName.trim(),
        uscc = _state.value.uscc.trim(),
        legalRepName = _state.value.legalRepName.trim().ifBlank { null },
        authorizedSignerName = _state.value.authorizedSignerName.trim().ifBlank { null },
      )
      // Drops the response body to fit runAction's Result<Unit>.
      repo.submitEnterpriseCertification(req).map { }
    }, "认证材料已提交（模拟审核待处理）")
  }

  fun submitCertificationWithMaterials(materialIds: List<String>) {
    runAction({
      val s = _state.value
      // A validation failure still goes through runAction's failure branch, so busy is reset and the
      // message shown without any request.
      if (s.companyName.isBlank() || s.uscc.isBlank()) {
        return@runAction Result.failure(AppException(-1, "请先填写企业名称与统一社会信用代码"))
      }
      if (materialIds.isEmpty()) {
        return@runAction Result.failure(AppException(-1, "请先上传至少 1 份认证材料"))
      }
      // The state snapshot s is passed as stored, without trimming, and the final argument is
      // always true here.
      repo.submitEnterpriseCertificationWithMaterials(
        s.companyName,
        s.uscc,
        s.legalRepName,
        s.authorizedSignerName,
        materialIds,
        true,
      ).map { }
    }, "已提交人工审核（基于提交材料；非第三方核验）；结果将通过企业空间「消息」通知")
  }

  fun mockReview(approve: Boolean) {
    runAction({
      // Approval sends a null reason, and rejection sends a fixed reason text.
      repo.mockReviewEnterpriseCertification(approve, if (approve) null else "模拟审核驳回").map { }
    }, if (approve) "模拟审核通过（非真实核验）" else "已模拟驳回")
  }

  fun inviteMember() {
    runAction({
      // Phone and name are trimmed, and the role is passed as held in state.
      repo.inviteEnterpriseMember(
        _state.value.invitePhone.trim(),
        _state.value.inviteName.trim(),
        _state.value.inviteRole,
      ).map { }
    }, "成员邀请已发送（待本人接受）")
  }

  fun acceptMember(id: String) {
    runAction({
      repo.acceptEnterpriseMember(id).map { }
    }, "已接受成员邀请")
  }

  fun removeMember(id: String) {
    runAction({
      repo.removeEnterpriseMember(id).map { }
    }, "已移除成员（即时失效）")
  }

  fun setExtraRoles(id: String, roles: List<String>) {
    runAction({
      repo.patchEnterpriseMember(id, extraRoles = roles).map { }
    }, "多岗已保存")
  }

  fun createAuthorization() {
    runAction({
      // Unparsable or blank input becomes 0.0, and the amount is rounded to the nearest cent, so
      // "0.29" gives 29 even though 0.29 * 100.0 is just under 29.
      val yuan = _state.value.authAmountYuan.trim().toDoubleOrNull() ?: 0.0
      val req = EnterpriseAuthorizationCreateRequest(
        _state.value.authMemberPhone.trim(),
        _state.value.authDocKinds.split(",").map { it.trim() }.filter { it.isNotBlank() },
        Math.round(yuan * 100.0),
        _state.value.authValidTo.trim().ifBlank { null },
      )
      repo.createEnterpriseAuthorization(req).map { }
    }, "授权已创建（签署人需本人接受）")
  }

  fun acceptAuthorization(id: String) {
    runAction({
      repo.acceptEnterpriseAuthorization(id).map { }
    }, "已接受授权")
  }

  fun revokeAuthorization(id: String) {
    runAction({
      repo.revokeEnterpriseAuthorization(id).map { }
    }, "授权已撤回（即时生效）")
  }

  fun confirmLink(id: String) {
    runAction({
      // The signer phone is read from state when the action runs, not when confirmLink is called.
      val phone = _state.value.linkSignerPhone.trim()
      repo.confirmEnterpriseCounterpartyLink(id, phone).map { }
    }, "已确认关联并指定授权签署人")
  }

  fun rejectLink(id: String) {
    runAction({
      // Rejection always sends the same fixed reason text.
      repo.rejectEnterpriseCounterpartyLink(id, "模拟企业拒绝关联").map { }
    }, "已拒绝关联")
  }

  fun registerSeal() {
    runAction({
      repo.registerEnterpriseSeal(_state.value.sealRegisterName.trim()).map { }
    }, "印章已登记（未核验）")
  }

  fun counterpartyConfirm(agreementId: String) {
    runAction({
      repo.counterpartyConfirmAgreement(agreementId).map { }
    }, "企业授权签署人已确认（模拟/内部验证）")
  }
}
