package com.garvolix.app.data

import kotlinx.serialization.Serializable

// -------------------------------------------------------------------------------------------------
// Конверт ответа с заявкой: InvoiceApplicationView и сообщение сервера.
//
// Все поля с дефолтом — ответ может не содержать конверт или содержать
// частичный конверт. Парсинг тогда не падает.
// -------------------------------------------------------------------------------------------------
@Serializable
data class InvoiceApplicationResponse(
    val application: InvoiceApplicationView? = null,
    val message: String? = null,
)
