package com.garvolix.app.data

/** 佣金税费分拆。 */
data class CommissionTaxBreakdown(val preTaxCents: Long, val withholdingCents: Long, val netCents: Long)
