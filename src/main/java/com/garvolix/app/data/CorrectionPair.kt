/*
 * Holds a cents amount before and after a correction, plus its cue.
 */
package com.garvolix.app.data

data class CorrectionPair(val beforeCents: Long, val afterCents: Long, val cue: String)
