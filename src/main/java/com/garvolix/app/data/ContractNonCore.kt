/*
 * Classifies a contract's checklist items as mentioned or not mentioned by searching transcript
 * text for keywords. The document kind selects one of three candidate lists of id/label pairs.
 * Each id is then looked up in a shared keyword map, and the text is scanned with plain substring
 * checks. `items` joins the utterance records into one string before matching, and `unmentioned`
 * filters that result, so every entry point goes through the same matching.
 */
package com.garvolix.app.data

object ContractNonCore {
    /**
     * A keyword hit only marks an item MENTIONED_UNCONFIRMED, and no step here checks what the
     * text says about that item.
     */
    enum class Status { UNMENTIONED, MENTIONED_UNCONFIRMED }

    data class Item(
        val id: String,
        val label: String,
        val status: Status,
    )

    /**
     * Ids in these lists also serve as keys into `keywords`, so an id with no entry there can
     * never be matched.
     */
    private val serviceItems = listOf(
        "invoice" to "发票/开票信息",
        "acceptance" to "验收标准",
        "revisions" to "修改次数",
        "delivery" to "交付标准/交付清单",
        "payment_nodes" to "付款节点（如预付/尾款比例）",
        "construction_schedule" to "施工工期",
        "materials" to "材料/包工包料",
        "warranty" to "保修",
        "safety" to "施工安全",
        "property" to "物业报备",
        "rework" to "返工",
        "account_ownership" to "账号归属",
        "schedule" to "发布排期",
        "revenue_share" to "收益分成/结算",
        "content_count" to "内容条数",
        "password" to "账号密码",
        "compliance" to "内容合规",
        "cooperation_term" to "合作期限/结束期",
    )

    private val leaseItems = listOf(
        "invoice" to "发票/开票信息",
        "deposit_return" to "押金退还条件",
        "utilities" to "水电物业结算",
        "early_exit" to "提前退租",
        "acceptance" to "交付/验收标准",
    )

    private val saleItems = listOf(
        "invoice" to "发票/开票信息",
        "acceptance" to "验收标准",
        "dimensions" to "尺寸",
        "material" to "材质",
        "color_board" to "色板",
        "deposit" to "定金",
        "delivery" to "交付",
        "drawings" to "图纸",
        "tolerance" to "误差",
        "delay" to "延期",
        "breach" to "违约",
    )

    /**
     * `c2c_loan` reuses the service list, and any unrecognised kind yields an empty list, so every
     * public function returns empty for it.
     */
    private fun candidates(docKind: String): List<Pair<String, String>> = when (docKind) {
        "c2c_service" -> serviceItems
        "c2c_loan" -> serviceItems
        "c2c_lease" -> leaseItems
        "c2c_sale" -> saleItems
        else -> emptyList()
    }

    /**
     * Matching is substring-only with no word boundaries, and one keyword can serve several ids;
     * for example, 物业 is listed under both `property` and `utilities`.
     */
    private val keywords = mapOf(
        "invoice" to listOf("发票", "开票", "对公"),
        "acceptance" to listOf("验收"),
        "revisions" to listOf("修改", "改稿"),
        "delivery" to listOf("交付", "源文件", "清单"),
        "payment_nodes" to listOf("预付", "首付", "尾款", "付款节点", "分期", "先付"),
        "construction_schedule" to listOf("工期", "施工周期"),
        "materials" to listOf("材料", "包工包料"),
        "warranty" to listOf("保修"),
        "safety" to listOf("安全"),
        "property" to listOf("物业"),
        "rework" to listOf("返工"),
        "account_ownership" to listOf("账号归属", "账号仍归", "账号所有"),
        "schedule" to listOf("排期", "发布"),
        "revenue_share" to listOf("收益", "分成", "结算"),
        "content_count" to listOf("条", "内容数量", "每月"),
        "password" to listOf("密码"),
        "compliance" to listOf("合规", "审核"),
        "cooperation_term" to listOf("期限", "周期", "结束", "合作期"),
        "deposit_return" to listOf("押金", "退还"),
        "utilities" to listOf("水电", "物业"),
        "early_exit" to listOf("提前退租", "退租"),
        "dimensions" to listOf("尺寸", "1.4", "0.7"),
        "material" to listOf("材质", "白蜡木", "木头"),
        "color_board" to listOf("色板", "颜色"),
        "deposit" to listOf("定金"),
        "drawings" to listOf("图纸"),
        "tolerance" to listOf("误差"),
        "delay" to listOf("延期"),
        "breach" to listOf("违约"),
    )

    /**
     * Records are joined with single spaces, and since no keyword contains a space, a match can
     * never span two records.
     */
    fun items(records: List<UtteranceRecord>, docKind: String): List<Item> =
        itemsFromText(records.joinToString(" ") { it.rawText }, docKind)

    /**
     * The result keeps the order of the chosen candidate list.
     */
    fun unmentioned(records: List<UtteranceRecord>, docKind: String): List<Item> =
        items(records, docKind).filter { it.status == Status.UNMENTIONED }

    // A candidate counts as mentioned when any of its keywords appears in the text.
    fun itemsFromText(rawText: String, docKind: String): List<Item> =
        candidates(docKind).map { (id, label) ->
            val hit = keywords[id].orEmpty().any { rawText.contains(it) }
            // For example, with `c2c_lease` and text containing only 押金, `deposit_return` becomes
            // MENTIONED_UNCONFIRMED while `invoice`, `utilities`, `early_exit` and `acceptance`
            // stay UNMENTIONED.
            Item(id, label, if (hit) Status.MENTIONED_UNCONFIRMED else Status.UNMENTIONED)
        }
}
