/*
 * Groups the fixed Chinese display text of the B2B POC screen as compile-time constants, so
 * callers read the same wording from one object.
 */
package com.garvolix.app.ui.screens

object B2bPocCopy {
    const val TITLE = "A7-4 双企业确认记录 POC"
    const val BADGE = "POC/非计分/非合同"
    const val NOTICE =
        "仅 dev/test mock 企业内部 POC；不计 42、不判 A7-4；POC 结果不改变任何场景通过数。"
    const val BOUNDARY = "未盖章/电子签未核验；无真实企业/用印"
    /**
     * As a const val, this text is inlined into each use site at compile time.
     */
    const val DISCLAIMER =
        "本记录仅记录双方企业授权签署人对服务外包 POC 事实的确认；不是合同、不构成合同签署/生效、未盖章/电子签、法律效力未核验；不生成合同文件、证据链或对外证明。"
    const val COMPLETION_FALLBACK = "双企业确认记录已生成（非合同；未盖章/电子签未核验）"
}
