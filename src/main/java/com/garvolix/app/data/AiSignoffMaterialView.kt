package com.garvolix.app.data

import kotlinx.serialization.Serializable

/** 签字用的本地模拟材料（非真实文件），含确认状态 */
@Serializable
data class AiSignoffMaterialView(
    val id: String = "",
    val filename: String = "",
    val mimeType: String = "",
    val sizeBytes: Long = 0,
    val version: String = "",
    val sha256: String = "",
    val sequence: Int = 0,
    val confirmed: Boolean = false,
    val confirmedAt: String? = null,
    val mockNote: String = "模拟材料（非真实文件；未上传/未核验）",
)
