package com.calrolin.thw4.livecard

/**
 * 厂商超级岛能力检测结果。
 *
 * 本能力检测只决定"是否在上层叠加系统岛展示"；不可用时仅记录原因、**不阻断主流程**。
 */
data class IslandCapability(
    val vendor: String,
    val supported: Boolean,
    val reason: String,
)
