/*
 * Request body pairing a promoter code with a consent flag that is serialized even when left at
 * its default true.
 */
package com.garvolix.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PromoterBindRequest(
    val code: String,
    @EncodeDefault
    val consent: Boolean = true,
)
