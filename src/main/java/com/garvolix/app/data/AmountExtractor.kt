/*
 * Finds money amounts in chat text in two passes: runs of Arabic digits, which may carry 万 and
 * 元/块/块钱, and runs of Chinese numerals read by ChineseNumber.parse. Each candidate becomes cents
 * and must pass isPlausible, unless it has a currency marker. classifyContext then tags it as a
 * transaction amount or a reference amount. correctionPairs calls extract again and pairs the
 * amounts found on either side of correction words. The object holds no mutable state.
 */
package com.garvolix.app.data

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * 微信转账聊天记录里的金额抽取。目标：**零漏抓**。
 *
 * 铁律：宁可多抓一个让用户删，也绝不漏掉一笔真实转账；不要求用户写"元"。
 *
 * 因此策略是"宁放勿漏"：
 *  - 抓所有看起来像金额的数字（阿拉伯数字 + 中文小写数字），写"元"可加可不加；
 *  - 用**日期/数量语境**作排除信号，而不是靠"必须带元"才算；
 *  - "800平""第35月""每44""周六"这类别的语义单位由下面的黑名单剔除。
 *
 * 纯 Kotlin，不依赖 Android。
 */
object AmountExtractor {

    private val chineseRun = Regex("[零〇一二两三四五六七八九十百千万亿]+")

    // 数字 + 可选“万” + 可选币种提示（元/块/块钱）。numberText 只含数字、逗号和小数点。
    private val arabicRun = Regex("(?<![0-9])([0-9][0-9,]*(?:\\.[0-9]{1,2})?)(万)?\\s*(元|块钱|块)?")

    /**
     * 数字后面紧跟这些 = 大概率不是**金额**：
     * - 语义单位：天日年月号点人次个周岁米平折层楼家条、百分号、时分秒等
     * - 非金额的数字语境：日期/时间分隔符、股份、段落等（"22股""8段"不是钱）
     */
    private val badSuffix = setOf(
        "天", "日", "年", "月", "号", "点", "人", "次", "个", "周", "岁",
        "米", "平", "折", "层", "楼", "家", "条", "％", "%", "-", "/", ":", "：",
        "时", "分", "秒", "路", "室", "单元", "句", "下", "起", "样", "些", "遍", "边", "份", "段",
        "般", "处", "半", "股", "直", "向", "共"
    )

    /**
     * 数字**前面**是这些 = 多半不是金额：
     * - 序号/星期/时间前缀："第35楼"、"周六的"、"星期三"、"礼拜"、"每44平"
     */
    private val badPrefix = setOf("第", "周", "星期", "礼", "每")

    // —— 更正语义识别 ——————————————————————————————

    private val correctionCues = listOf(
        "不对不对", "不对", "重新说", "说错了", "说错", "改成", "改为", "应该是",
        "说反了", "更正", "我改一下", "我改"
    )

    // —— 解析器侧的参考金额判别 ——————————————————————

    /** 引导词前缀：数字前一小段出现这些词 → 多半是旁述/第三方估价，不是本约定金额 */
    private val referencePrefixKeywords = listOf(
        "购买价", "买价", "购入价", "入手价", "原价", "售价", "卖价", "市场价",
        "估价", "评估价", "参考价", "价值", "成本价"
    )

    /** "大约/约/近/差不多/估计" 紧贴数字前 → 不确定量级 */
    private val referenceQuantifierRegex = Regex("(大约|约|近|差不多|估计)\\s*$")

    /** "左右/上下" 紧随数字后 → 不确定量级 */
    private val referenceSuffixKeywords = listOf("左右", "上下")

    /**
     * The prefix keywords may appear anywhere in the 14 characters before the number. The
     * quantifier must sit right before it, with only whitespace between. The suffix must start
     * right after it. The first rule that matches wins, so "原价约3000" is labelled with 原价.
     */
    private fun classifyContext(text: String, start: Int, end: Int): Pair<AmountContext, String?> {
        val before = text.substring((start - 14).coerceAtLeast(0), start)
        val after = text.substring(end, (end + 6).coerceAtMost(text.length))
        val pre = referencePrefixKeywords.firstOrNull { before.contains(it) }
        if (pre != null) {
            return AmountContext.REFERENCE to "${pre}（参考信息，不是本约定的赔偿金额，未核实）"
        }
        if (referenceQuantifierRegex.containsMatchIn(before)) {
            return AmountContext.REFERENCE to "原话里的“约/大约”参考值（不是确定金额，未核实）"
        }
        if (referenceSuffixKeywords.any { after.startsWith(it) }) {
            return AmountContext.REFERENCE to "原话里的“左右/上下”参考值（不是确定金额，未核实）"
        }
        return AmountContext.TRANSACTION to null
    }

    fun extract(text: String): List<AmountHit> {
        if (text.isEmpty()) return emptyList()
        val hits = ArrayList<AmountHit>()

        for (m in arabicRun.findAll(text)) {
            val numberText = m.groupValues[1]
            val wan = m.groupValues[2].isNotEmpty()
            val marker = m.groupValues[3]
            // The 万 scaling is applied after parseArabicCents checks its limit. For example,
            // "3.5万" gives 350 × 10000 = 3,500,000 cents.
            val cents = (parseArabicCents(numberText) ?: continue) * (if (wan) 10000L else 1L)
            if (cents <= 0) continue
            val currencyMarked = marker.isNotEmpty()
            // For 万 amounts, the later length and under-100 checks see the scaled yuan value. For
            // example, "3万" is checked as "30000" and so passes.
            val plainText = if (wan) (cents / 100).toString() else numberText
            if (!isPlausible(text, m.range.first, m.range.last + 1, currencyMarked, plainText)) continue
            val ctx = classifyContext(text, m.range.first, m.range.last + 1)
            hits += AmountHit(cents, text.substring(m.range), m.range.first, m.range.last + 1,
                currencyMarked, ctx.first, ctx.second)
        }

        for (m in chineseRun.findAll(text)) {
            val value = ChineseNumber.parse(m.value) ?: continue
            if (value <= 0) continue
            val cents = value * 100
            var end = m.range.last + 1
            var currencyMarked = false
            // Only a single 元 or 块 is absorbed into the hit. In "三百块钱" the raw text ends at 块.
            if (end < text.length && (text[end] == '元' || text[end] == '块')) {
                currencyMarked = true
                end++
            }
            // "二十四"这种无单位的中文数字基本是描述性数字，单独出现时跳过；"三千元""二十四块"才当金额。
            if (!currencyMarked && value < 100) continue
            if (!isPlausible(text, m.range.first, end, currencyMarked, m.value)) continue
            val ctx = classifyContext(text, m.range.first, end)
            hits += AmountHit(cents, text.substring(m.range.first, end), m.range.first, end,
                currencyMarked, ctx.first, ctx.second)
        }

        // Sorting merges the two passes into text order, which correctionPairs depends on when it
        // looks for the nearest hit.
        return hits.sortedBy { it.start }
    }

    /**
     * 更正词（改成/应该是/说错…）之前最近的金额与之后最近的金额 → 视为更改前后的一对。
     */
    fun correctionPairs(text: String): List<CorrectionPair> {
        val hits = extract(text).filter { !it.isReference }  // 参考金额不参与「更改前后」配对
        if (hits.size < 2) return emptyList()
        val pairs = ArrayList<CorrectionPair>()
        for (cue in correctionCues) {
            var from = 0
            while (true) {
                val idx = text.indexOf(cue, from)
                if (idx < 0) break
                from = idx + cue.length
                // For "800不对1000元", before is 800 (80000 cents) and after is 1000 (100000 cents),
                // so the pair is recorded with the cue "不对".
                val before = hits.lastOrNull { it.end <= idx } ?: continue
                val after = hits.firstOrNull { it.start >= idx + cue.length } ?: continue
                if (before.cents == after.cents) continue
                // 更正词与后一个金额之间出现冒号或"损坏物品""服务内容"这类字段标签时，
                // 多半是条目列举，不是真正的更正。
                val between = text.substring(idx + cue.length, after.start)
                if (between.contains('：') || between.contains(':') ||
                    between.contains("损坏物品") || between.contains("服务内容")) continue
                // "不对不对" also contains "不对" at the same place. It is listed first, so the longer
                // cue is kept and the later duplicate is dropped here.
                if (pairs.any { it.beforeCents == before.cents && it.afterCents == after.cents }) continue
                pairs += CorrectionPair(before.cents, after.cents, cue)
            }
        }
        return pairs
    }

    private fun isPlausible(
        text: String,
        start: Int,
        end: Int,
        currencyMarked: Boolean,
        /** 原始数字段（"2222222222""20200101"这类超长串不是金额）*/
        numberText: String
    ): Boolean {
        // The checks run in order: currency marker, digit count, below 100 yuan, blacklisted
        // prefix, blacklisted suffix. The first one that decides returns.
        if (currencyMarked) return true            // 带“元/块”的真实转账一律放行，不漏
        // 超长无标记数字串按编号/日期处理（2222222222 / 20240515 / 1234567890）
        val digits = numberText.replace(",", "").replace(".", "")
        // The decimal digits count toward this limit. So "1234567.89" has nine digits and is
        // rejected.
        if (digits.length > 8) return false
        val cents = parseArabicCents(numberText)
        // 100 以内的裸数字（3/24/35/88）按数量词处理——“3个/24楼/35方/88岁”；
        // 从 100 起算（“100元/三百/100块钱”都要能抓）
        if (cents != null && cents < 10000L) return false
        if (start > 0 && badPrefix.any { text.substring(0, start).endsWith(it) }) return false
        // "800平" fails here because the text after the number starts with 平. "800元" never reaches
        // this line.
        if (end < text.length && badSuffix.any { text.substring(end).startsWith(it) }) return false
        return true
    }

    /** 合法的阿拉伯金额（≤ 10亿）→ 分；否则 null。过滤掉编号/日期/电话号等巨型数字。 */
    private fun parseArabicCents(numberText: String): Long? {
        // Commas are dropped wherever they appear, so "1,2,3" is read as 123.
        val clean = numberText.replace(",", "")
        val value = clean.toDoubleOrNull() ?: return null
        if (value <= 0 || value > 1_000_000_000) return null
        val cents = (value * 100).roundToLong()
        // The tolerance absorbs floating-point error. For example, 12.34 × 100 is 1233.999…, which
        // rounds to 1234 and is accepted.
        if (abs(value * 100 - cents) > 0.0001) return null     // 超过两位小数，不是人民币金额
        return cents
    }
}
