package com.garvolix.app.data

/**
 * 当事人选择"本方金额"的结局；拒绝与未找到以结果返回，不抛异常。
 */
sealed interface ChooseAmountOutcome {
    /** 已成功选择；records 为选择后的表态集合，record 为被选中的表态。*/
    data class Chosen(val records: List<UtteranceRecord>, val record: UtteranceRecord) : ChooseAmountOutcome

    /** 该表态不属于主体本人。*/
    data class RejectedNotSelf(val message: String) : ChooseAmountOutcome

    /** 目标不存在。*/
    data class NotFound(val message: String) : ChooseAmountOutcome

    /** 选择无效。*/
    data class Invalid(val message: String) : ChooseAmountOutcome
}
