/*
 * Binds one record to viewModel.openDetail, giving the list a no-argument click callback for each
 * record.
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.B2bPocRecordView

internal class PocListOpenDetailAction(
    private val viewModel: B2bPocViewModel,
    private val rec: B2bPocRecordView,
) : () -> Unit {
    override fun invoke() {
        viewModel.openDetail(rec)
    }
}
