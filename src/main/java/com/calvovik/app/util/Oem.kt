package com.calvovik.app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Экраны настроек системы и прошивок: сведения о приложении, батарея, автозапуск. */
object Oem {
    // Экраны автозапуска у прошивок; первый, что открывается, и используется.
    private val AUTOSTART = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.transsion.phonemaster" to "com.cyin.himgr.autostart.AutoStartActivity",
    )

    private fun open(ctx: Context, i: Intent): Boolean = try {
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (_: Exception) { false }

    fun openAppDetails(ctx: Context) {
        open(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)))
    }

    // Запрос на снятие оптимизации батареи; без него — общий список, затем сведения о приложении.
    fun openBatteryOptimizationSettings(ctx: Context) {
        if (open(ctx, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")))) return
        if (open(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return
        openAppDetails(ctx)
    }

    // Экран автозапуска прошивки, если он есть на устройстве; иначе сведения о приложении.
    fun openAutostartSettings(ctx: Context) {
        for ((pkg, cls) in AUTOSTART) {
            val i = Intent().setComponent(ComponentName(pkg, cls))
            if (i.resolveActivity(ctx.packageManager) != null && open(ctx, i)) return
        }
        openAppDetails(ctx)
    }
}
