package com.garvolix.app.data

class AgreementRepository(
    private val api: GarvoLixApi,
) {
    // ========== 分享邀请（预览 + 访客确认 + 拒绝） ==========

    /**
     * 受邀人凭邀请 token 拉取协议预览。
     */
    suspend fun invitationPreview(tokenOrCode: String): Result<AgreementInvitationPreview> = mapErrors {
        api.getAgreementInvitationPreview(tokenOrCode)
    }

    /**
     * 访客确认。phone 去除空白后为空时不提交。
     */
    suspend fun confirmAsGuest(
        token: String,
        name: String,
        phone: String? = null,
        otpToken: String? = null,
        signatureData: String? = null,
    ): Result<SignConfirmResponse> = mapErrors {
        // The name is trimmed; a phone that trims to blank becomes null and is not submitted. The
        // OTP token and signature data are passed through unchanged.
        api.confirmAgreementAsGuest(
            token,
            GuestAgreementConfirmRequest(
                name = name.trim(),
                phone = phone?.trim()?.takeIf { it.isNotBlank() },
                otpToken = otpToken,
                signatureData = signatureData,
            ),
        )
    }

    /**
     * 访客拒绝。理由为空时使用默认理由。
     */
    suspend fun decline(token: String, reason: String): Result<GuestDeclineResponse> = mapErrors {
        // A reason that is empty or only whitespace after trimming is replaced by a fixed default,
        // so the request always carries a non-blank reason.
        api.declineAgreement(token, GuestDeclineRequest(reason.trim().ifBlank { "不同意当前条款内容" }))
    }

    // ========== Profile ==========

    suspend fun getProfile(): Result<ProfileResponse> = mapErrors { api.getProfile() }

    suspend fun updateProfile(request: UpdateProfileRequest): Result<UpdateProfileResponse> =
        mapErrors { api.updateProfile(request) }
}
