/*
 * Plain holder pairing one exam answer option's key with its displayed text.
 */
package com.garvolix.app.data

data class PromoterExamOptionItem(
    val key: String,
    val text: String,
)
