/*
 * Serializable profile payload with optional enterprise data and counters; absent counters decode
 * as zero and absent enterprise fields as null.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val profile: UserProfile,
    val enterprise: EnterpriseEntity? = null,
    val enterpriseMember: EnterpriseMemberInfo? = null,
    val unreadMessages: Int = 0,
    val formatPending: Int = 0,
    val noticePending: Int = 0,
    val aiPending: Int = 0
)
