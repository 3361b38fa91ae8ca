/*
 * Reports the manufacturer, or an empty name when it is null, as always unsupported, with one
 * fixed reason.
 */
package com.calrolin.thw4.livecard

import android.os.Build

/**
 * 按 Build.MANUFACTURER 查询本机厂商的超级岛能力。
 *
 * 本应用未集成任何厂商岛，所以总是报告不支持并给出原因；LiveCardService 只记录它。
 */
object VendorIslandRegistry {
    fun query(): IslandCapability =
        IslandCapability(Build.MANUFACTURER.orEmpty(), false, "未集成该厂商的超级岛")
}
