/*
 * Holds the fixed Chinese text for enterprise linking, authorized-signer confirmation, mock data
 * banners and certification review, plus functions that turn raw status, kind and role codes into
 * display labels. Each label function is a pure lookup with no shared state. For most unknown
 * codes, the function falls back to the raw code or a default label rather than failing.
 */
package com.garvolix.app.data

object EnterpriseCopy {
    const val LINK_CONFIRMED_WAIT_SIGNER = "企业已确认关联，等待企业授权签署人确认"
    const val LINK_SIGNER_DONE_WAIT_PERSONAL = "企业授权签署人已确认，等待您个人确认"
    const val C2B_COMPLETED_TITLE = "文书已生成（企业授权签署人确认 + 个人确认）"
    const val C2B_DISCLAIMER = "本平台未核验企业盖章/电子签，法律效力未核验。"
    const val C2B_ENTERPRISE_BUTTON = "企业授权签署人确认（本人操作）"
    const val C2B_ENTERPRISE_BUTTON_PLAIN = "企业授权签署人确认"
    const val C2B_PERSONAL_BUTTON = "个人确认"
    const val LINK_PENDING = "等待企业确认关联"
    const val LINK_REJECTED = "企业拒绝关联"
    const val NOT_SIGNER = "仅企业授权签署人可确认"
    const val TODO_LINK_TITLE = "企业关联请求"
    const val TODO_CONFIRM = "确认关联"
    const val TODO_REJECT = "拒绝"
    const val TODO_LATER = "稍后处理"
    const val TODO_ASSIGN_SIGNER = "指定授权签署人"
    const val SIGNER_PAGE_TITLE = "企业授权签署人确认"
    const val SIGNER_DECLINE = "拒签"
    const val MOCK_CERT = "模拟认证（非真实核验）"
    const val MOCK_BANNER = "本页为模拟/内部验证数据；未核验真实企业、盖章或电子签，不得当作已认证/已签/生效。"
    const val MOCK_ENTERPRISE = "模拟企业（非真实企业）"
    const val LINK_INPUT_HINT = "选择/填写对方企业"
    const val LINK_SUBMIT = "提交企业关联请求"
    const val REVIEW_NOTICE = "材料仅供平台人工审核使用；未接第三方工商核验/个人 e-KYC/e-sign/用印；人工审核通过不代表第三方核验、法律效力核验或身份实名认证。"
    const val REVIEW_BASIS = "平台人工审核（基于提交材料）· 非第三方工商核验"
    const val REVIEW_RESULT_NOTICE = "审核结果通过企业空间「消息」通知；SLA 超时提醒本轮未实现（仅审核端队列展示）。"

    val FORBIDDEN = listOf("双方本人确认", "企业已签", "盖章", "合同生效", "法律效力已核验", "身份已验证", "已实名", "已认证")

    /**
     * Only the "verified" and fallback branches read mock; every other state ignores it. Inside
     * "verified", the checks run in order: mock wins first, then the third-party flag or level,
     * then manual review. verificationLabel replaces only those two review defaults. Example:
     * "verified", mock=false, reviewLevel "manual_document_review", verificationLabel null gives
     * the manual-review default text.
     */
    fun certStateLabel(
        state: String,
        mock: Boolean,
        reviewLevel: String = "none",
        thirdPartyVerified: Boolean = false,
        verificationLabel: String? = null
    ): String = when (state) {
        "verified" -> when {
            mock -> MOCK_CERT
            thirdPartyVerified || reviewLevel == "third_party_verification" -> verificationLabel ?: "第三方核验通过（以核验机构结果为准）"
            reviewLevel == "manual_document_review" -> verificationLabel ?: "人工审核通过（基于提交材料）·非第三方工商核验"
            else -> "认证通过（未标注核验方式）·非第三方工商核验"
        }
        "needs_info" -> "待补件（人工审核要求补充材料；未接第三方核验）"
        "under_review" -> "人工审核中（审核员已领取；未接第三方工商核验）"
        "pending" -> "认证中"
        "expired" -> "认证已过期"
        "revoked" -> "认证已撤销"
        "rejected" -> "认证驳回"
        "mock" -> MOCK_CERT
        else -> if (mock) MOCK_CERT else "未认证"
    }

    /**
     * Unrecognised kinds come back unchanged, so new server values still show something.
     */
    fun materialKindLabel(kind: String): String = when (kind) {
        "declaration" -> "材料真实性声明"
        "business_license" -> "营业执照"
        "legal_rep_id" -> "法定代表人证件"
        "authorization_letter" -> "授权委托书"
        "other" -> "其他材料"
        else -> kind
    }

    /**
     * Unrecognised statuses are returned as-is.
     */
    fun appealStatusLabel(status: String): String = when (status) {
        "pending" -> "待人工复核"
        "approved" -> "复核通过（认证回待审重审）"
        "rejected" -> "复核未通过"
        else -> status
    }

    /**
     * A null role yields an empty string through orEmpty; other unknown roles return the raw
     * value.
     */
    fun roleLabel(role: String?): String = when (role) {
        "admin" -> "管理员"
        "authorized_signer" -> "授权签署人"
        "finance_approver" -> "财务审批"
        "procurement" -> "采购/业务"
        "legal" -> "法务"
        else -> role.orEmpty()
    }
}
