package com.garvolix.app.data

/**
 * 从回执抽取结果构造 [AiAssistFields]，并把方式的自由文本归一为固定的方式 key。
 */
object AiAssistFieldsFactory {

    /**
     * 把方式自由文本归一为 method key：
     * - 含「现金」→ cash；含「微信」→ wechat；含「支付宝」→ alipay；
     * - 含「银行」或「转账」→ bank；含「刷卡」或「信用」→ card；
     * - 其余 → other。
     */
    private fun methodKey(label: String): String = when {
        // Checks run in order and the first match wins, so a label naming two methods gets the
        // earlier key.
        label.contains("现金") -> "cash"
        label.contains("微信") -> "wechat"
        label.contains("支付宝") -> "alipay"
        // "微信转账" already returned wechat above.
        label.contains("银行") || label.contains("转账") -> "bank"
        // "银行卡刷卡" returns bank first.
        label.contains("刷卡") || label.contains("信用") -> "card"
        else -> "other"
    }

    /**
     * 标题取 [reason] 前 40 字，事由取前 200 字，日期取前 10 字符，对象取前 40 字；
     * 电话与备注留空。
     */
    fun fromReceipt(
        reason: String,
        amountCents: Long,
        occurredOn: String,
        counterparty: String,
        method: String,
    ): AiAssistFields = AiAssistFields(
        title = reason.take(40),
        reason = reason.take(200),
        amountCents = amountCents,
        occurredOn = occurredOn.take(10),
        counterpartyName = counterparty.take(40),
        method = methodKey(method),
    )

}
