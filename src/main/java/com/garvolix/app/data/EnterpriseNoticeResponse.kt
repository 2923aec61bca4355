/*
 * Wraps one serializable notice, using a default-constructed EnterpriseNoticeView when notice is
 * absent.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseNoticeResponse(
    val notice: EnterpriseNoticeView = EnterpriseNoticeView(),
)
