/*
 * Carries a single UserProfile, serialized by kotlinx under the property name profile.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileResponse(
    val profile: UserProfile
)
