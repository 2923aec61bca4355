package com.garvolix.app.data

/** Куда вернём деньги. */
data class RefundMethodOption(
    val id: String,
    val label: String,
    val sourceNote: String,
    val originalPayment: String? = null,
    val refundPath: String? = null
)
