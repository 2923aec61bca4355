package com.garvolix.app.ui.screens

import com.garvolix.app.data.EnterpriseNoticeView

/** 企业通知 Screen state：列表 + 发起助手表单 + 详情/异议。 */
data class EnterpriseNoticesState(
    // List
    val loading: Boolean = true,
    val items: List<EnterpriseNoticeView> = emptyList(),
    val loadError: String? = null,
    // 通用
    val error: String? = null,
    val message: String? = null,
    val busy: Boolean = false,
    // 发起助手
    val noticeType: String = "offer",
    val speaker: String = "我",
    val counterpart: String = "",
    val input: String = "",
    val records: List<NoticeRecord> = emptyList(),
    val organizing: Boolean = false,
    // 派发/发起 表单
    val titleEdited: Boolean = false,      // 用户是否手改过 title
    val lastSentSignature: String = "",   // 最近一次发送的表单签名
    val title: String = "", val recipientPhone: String = "", val recipientName: String = ""
    , val f1: String = "", val f2: String = "", val f3: String = "", val f4: String = ""
    , val note: String = "",
    // detail / challenge
    val selected: EnterpriseNoticeView? = null, val objection: String = ""
)
