/*
 * Holds fixed Chinese user-facing text for payment, refund, invoice, promoter and withdrawal
 * screens. It also holds two immutable lists: the promoter agreement items and the default
 * reference billing tiers, priced in fen. Nothing is computed or changed at run time. Several
 * rules appear in more than one string, such as the 72-hour refund window, the invoice item name
 * and the pending-payout label. A wording change must therefore be made in every string that
 * repeats it.
 */
package com.garvolix.app.data

/**
 * 商业化文案常量：支付、退款、发票、推广员与提现的合规口径，以及默认参考计费档位。
 */
object CommercialCopy {

    /**
     * Three literals joined into one constant. They repeat the 72-hour refund window from
     * AUTO_REFUND_MANUAL and the WeChat channel limit from WECHAT_CHANNEL_NOTE, so keep all three
     * in step.
     */
    const val BILLING_TOP_COMPLIANCE =
        "平台仅收取技术服务费，不代收、不托管协议标的款；模拟支付仅 dev/测试环境（未接真实支付）；" +
        "退款需支付确认后 72 小时内申请、财务审批，不承诺自动退款/即时到账；生产支付/退款服务未开通。" +
        "微信支付仅作为支付渠道，不参与邀请、通知或签署。"

    /**
     * Says paid or payable states must not be shown while no payment channel is configured.
     */
    const val PAYMENT_UNAVAILABLE_HINT =
        "支付渠道未配置：支付/退款服务暂不可用；不展示可支付/已支付假状态。"

    /**
     * Uses the same pending-payout label (待打款) as WITHDRAW_STATUS_BOUNDARY and
     * WITHDRAW_SUBMIT_MESSAGE.
     */
    const val PAYOUT_UNAVAILABLE_HINT =
        "提现打款渠道未配置：仅登记提现申请（待打款），不承诺到账时间。"

    /**
     * The label says an issued invoice is red-reversed before a refund, which matches the reissue
     * rule stated in INVOICE_TOP_NOTE.
     */
    const val ORDER_REFUND_BUTTON = "申请退款（已开票将先红冲）"

    const val AUTO_REFUND_MANUAL =
        "退款需在支付确认后 72 小时内申请，需财务审批；不承诺自动退款/即时到账。"

    const val INVOICE_MOCK_BADGE = "模拟数电票 / 税率以实际开票主体为准"

    /**
     * Embeds the same item-name literal as STATUTORY_INVOICE_ITEM_NAME; the two texts must stay
     * identical.
     */
    const val INVOICE_TOP_NOTE =
        "仅就平台技术服务费开具数电票，不包含协议标的款；固定法定品名：" +
        "*信息技术服务*电子签约平台服务费；数电票开具后仅支持申请红冲后重新开具。"

    const val STATUTORY_INVOICE_ITEM_NAME = "*信息技术服务*电子签约平台服务费"

    /**
     * Only enterprise titles may get special VAT invoices; personal titles are limited to
     * electronic ordinary invoices.
     */
    const val INVOICE_PERSONAL_SPECIAL_BLOCK =
        "自然人禁开专票：" +
        "增值税专用发票仅限企业抬头（M2），个人抬头仅可申请电子普通发票。"

    const val INVOICE_UNAVAILABLE_HINT =
        "发票服务未开通：未接真实税务/发票 provider；模拟数电票仅 dev/test。"

    const val WECHAT_CHANNEL_NOTE = "仅支付渠道，不参与邀请/通知/签署"

    /**
     * Refunds go back by the original payment route by default, and no arrival time is promised.
     */
    const val REFUND_CHANNEL_NOTE = "原路退回（默认）。到账时间以支付机构为准，不承诺即时到账。"

    /**
     * Broader than PAYMENT_UNAVAILABLE_HINT: it also states that no invoicing is available.
     */
    const val BILLING_DISABLED_HINT = "支付/账单服务未开通（当前环境暂不可用）；不提供可支付或可开票能力。"

    // ---- 推广员 ----

    const val PROMOTER_TOP_BANNER =
        "单级推广 · 零入门费 · 不承诺收益 · 叠加身份不换首页"

    const val PROMOTER_REFERRER_NOTICE =
        "推荐关系不影响服务价格与协议内容；您可随时一键解绑或违规举报。"

    const val PROMOTER_MATERIAL_RISK_HINT =
        "佣金按成功付费订单结算，收入不保证。"

    const val PROMOTER_DATA_BOUNDARY =
        "仅展示脱敏用户与订单档位，推广员不可见他人真实身份、协议正文与标的金额。"

    /**
     * Covers the whole promoter feature: applying, commission and withdrawal.
     */
    const val PROMOTER_DISABLED_HINT =
        "推广员服务未开通（当前环境暂不可用）；不提供申请、佣金或提现能力。"

    const val PROMOTER_WITHDRAW_NOTICE =
        "到账以支付机构为准，不承诺即时；代扣税额以实际结算与税务规定为准。"

    /** 专属码仅用于安装与归因。 */
    const val PROMOTER_INVITE_CODE_NOTICE =
        "专属码仅用于安装与归因，不构成协议邀请、不可用于签署。"

    /** 推广员协议条款：标识、标题与摘要。 */
    val PROMOTER_AGREEMENTS: List<PromoterAgreementItem> = listOf(
        PromoterAgreementItem(
            "service_agreement",
            "《推广合作服务协议》",
            "明确单级推广合作性质（非劳动关系、非代理关系、非行纪关系），" +
                "零入门费、零押金，严禁发展下级或团队计酬。"
        ),
        PromoterAgreementItem(
            "commission_rules",
            "《佣金规则确认书》",
            "仅按本人直接归因的成功付费平台服务费订单结算佣金" +
                "（比例与固定额取低、单份设上限、T+7 观察期）；免费档 ¥0 计酬；" +
                "退款或未完成确认全额扣回；不承诺任何收入。"
        ),
        PromoterAgreementItem(
            "data_privacy",
            "《数据与隐私承诺书》",
            "推广员仅可查看脱敏聚合统计数据，严禁收集、索要、留存或传播" +
                "用户手机号、证件、验证码及协议内容。"
        ),
        PromoterAgreementItem(
            "ad_compliance",
            "《广告与物料合规承诺书》",
            "推广物料须标明“广告”标识、推广员编号及风险提示；严禁夸大回报、" +
                "保证结果、冒充官方或引导站外社交工具建群私下收款。"
        )
    )

    /** 默认参考计费档位（价格单位为分）。 */
    val DEFAULT_REFERENCE_TIERS: List<BillingTier> = listOf(
        BillingTier(
            "free_receipt",
            "free_receipt",
            "免费收条 / 确认类",
            "收条永久免费",
            "",
            0L,
            0L,
            0L,
            "收条基础确认永久免费（¥0）；不计推广佣金。",
            "收条 / 事实确认",
            7,
            true,
            false,
            emptyList()
        ),
        BillingTier(
            "tier_basic",
            "tier_basic",
            "基础服务档（≤1万标的）",
            "设权基础",
            "",
            1990L,
            0L,
            0L,
            "AI 拟稿、条款确认、防篡改校验与 30 天存证保管。",
            "标的参考 ≤1 万元",
            30,
            false,
            true,
            emptyList()
        ),
        BillingTier(
            "tier_standard",
            "tier_standard",
            "标准服务档（1–10万标的）",
            "标准档",
            "",
            3900L,
            0L,
            0L,
            "适用中额服务/租赁/分摊协议技术服务。",
            "标的参考 1–10 万元",
            90,
            false,
            true,
            emptyList()
        ),
        BillingTier(
            "tier_advanced",
            "tier_advanced",
            "进阶服务档（10–50万标的）",
            "进阶档",
            "",
            6900L,
            0L,
            0L,
            "适用较高金额履约约定与长周期记录保管。",
            "标的参考 10–50 万元",
            180,
            false,
            true,
            emptyList()
        ),
        BillingTier(
            "tier_high",
            "tier_high",
            "高价值服务档（50万+标的）",
            "高价值档",
            "",
            12900L,
            0L,
            0L,
            "提供高价值协议技术服务与长期存证保留。",
            "标的参考 50 万元以上",
            365,
            false,
            true,
            emptyList()
        )
    )

    /** AI 免责声明。 */
    const val AI_CONCESSION_DISCLAIMER =
        "AI 免责声明：以上让步方案由 AI 辅助整理，仅供参考，不替代执业律师意见，" +
        "不构成法律意见；选用后需双方重新核对并各自确认。"

    /**
     * Allows only two displayed states, pending and paid out, and forbids any wording that
     * suggests the money has arrived.
     */
    const val WITHDRAW_STATUS_BOUNDARY =
        "提现仅登记申请：状态只展示「待打款/已打款」，打款与到账以支付机构为准，" +
        "不承诺时间，不展示到账完成类确定语义。"
    /**
     * The message names the pending state, so it must use one of the two states allowed by
     * WITHDRAW_STATUS_BOUNDARY.
     */
    const val WITHDRAW_SUBMIT_MESSAGE = "提现申请已提交（待打款）"
}
