package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * Appartenance à une entreprise : identifiant, rôle et nom.
 */
@Serializable
data class EnterpriseMemberInfo(
    val enterpriseId: String = "",
    val role: String = "",
    val name: String = "",
)
