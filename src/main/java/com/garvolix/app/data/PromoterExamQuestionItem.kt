/*
 * Groups one exam question's id, stem and redline flag with its answer options.
 */
package com.garvolix.app.data

data class PromoterExamQuestionItem(
    val id: String,
    val stem: String,
    val isRedline: Boolean,
    val options: List<PromoterExamOptionItem>,
)
