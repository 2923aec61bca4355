/*
 * Holds one saved invoice title as decoded by kotlinx.serialization, with defaults so absent keys
 * become empty strings or null. The resolved methods read only these immutable properties, so they
 * can be called in any order.
 */
package com.garvolix.app.data

import kotlinx.serialization.Serializable

/**
 * 已保存的发票抬头。
 * 后端返回字段存在兼容别名，resolved* 方法按优先级取第一个非空白的值。
 */
@Serializable
data class InvoiceTitle(
    val id: String = "",
    val kind: String = "",
    val type: String = "",
    val titleType: String = "",
    val name: String = "",
    val taxNo: String? = null,
    val taxNoMasked: String? = null,
    val taxId: String? = null,
    val email: String = "",
    val emailMasked: String? = null,
    val address: String? = null,
    val phoneNum: String? = null,
    val phone: String? = null,
    val bankName: String? = null,
    val bank: String? = null,
    val bankAccount: String? = null,
    val bankAccountMasked: String? = null,
    val account: String? = null,
    val isDefault: Boolean = false,
    val hasInvoices: Boolean = false,
    val createdAt: String? = null,
) {
    /**
     * Priority is kind, then titleType, then type; if all are blank the result is "personal",
     * always lowercased. For example, kind "" with titleType "Company" returns "company".
     */
    fun resolvedType(): String =
        kind.ifBlank { titleType.ifBlank { type } }.ifBlank { "personal" }.lowercase()

    /**
     * The masked value comes last, so callers may get a masked number. Returns null when all three
     * are null or blank.
     */
    fun resolvedTaxNo(): String? =
        taxNo?.takeIf { it.isNotBlank() }
            ?: taxId?.takeIf { it.isNotBlank() }
            ?: taxNoMasked?.takeIf { it.isNotBlank() }

    /**
     * Returns null when both are null or blank.
     */
    fun resolvedBankName(): String? =
        bankName?.takeIf { it.isNotBlank() }
            ?: bank?.takeIf { it.isNotBlank() }

    /**
     * Unmasked fields come before the masked one, as with the tax number.
     */
    fun resolvedBankAccount(): String? =
        bankAccount?.takeIf { it.isNotBlank() }
            ?: account?.takeIf { it.isNotBlank() }
            ?: bankAccountMasked?.takeIf { it.isNotBlank() }
}
