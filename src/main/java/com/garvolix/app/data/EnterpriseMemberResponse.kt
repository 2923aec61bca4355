package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * A missing "member" key decodes to a default view instead of failing.
 */
@Serializable
data class EnterpriseMemberResponse(
    val member: EnterpriseMemberView = EnterpriseMemberView(),
)
