package com.calvovik.app.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calvovik.app.ble.BleActiveScanner
import com.calvovik.app.data.AppState

// Сторож BLE-скана: по сигналу проверяет свежесть BLE-позиций и останавливает,
// перезапускает или поддерживает активный скан, затем взводит следующий сигнал.
class BleScanWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "com.calvovik.app.BLE_SCAN_WATCHDOG") return
        // Процесс могли выгрузить — поднимаем сервис.
        if (HostService.instance == null) {
            // Start failures are swallowed so the scan check and rescheduling still run.
            runCatching { HostService.start(ctx) }
        }
        try {
            val now = System.currentTimeMillis()
            // Время последней позиции среди всех BLE-объектов.
            val newestAt = maxOf(
                AppState.bleObjects.maxOfOrNull { it.lastSeenAt } ?: 0L,
                AppState.guestBleObjects.maxOfOrNull { it.lastSeenAt } ?: 0L,
            )
            val anyBle = AppState.bleObjects.isNotEmpty() || AppState.guestBleObjects.isNotEmpty()
            // With no positions yet, stale is 0; the newestAt == 0 branch catches that case before
            // the 45 s check.
            val stale = if (newestAt > 0L) now - newestAt else 0L
            // Order matters: a closed gate stops scanning even when positions are missing or
            // stale. With no BLE objects, no branch runs.
            when {
                // Гейт закрыт — скан не нужен.
                anyBle && !BleActiveScanner.gateOpen(ctx) -> {
                    BleActiveScanner.stop()
                }
                // Позиций ещё нет или они далеко — перезапуск, если пора, иначе поддержка скана.
                anyBle && (newestAt == 0L || BleActiveScanner.farAway(stale)) -> {
                    if (BleActiveScanner.farRestartDue(now)) BleActiveScanner.restart(ctx)
                    else BleActiveScanner.ensure(ctx)
                }
                // Позиции устарели больше чем на 45 с — перезапуск скана.
                anyBle && stale > 45_000L -> {
                    HostService.instance?.log(
                        "BLE alarm-wdg: stale ${stale / 1000}s → restart"
                    )
                    BleActiveScanner.restart(ctx)
                }
                anyBle -> BleActiveScanner.ensure(ctx)
            }
        } catch (e: Throwable) {
        }
        // Следующий взвод сторожа.
        try {
            // The next alarm is scheduled even if the check threw. Without a service instance, no
            // further alarm is set.
            HostService.instance?.scheduleBleScanWatchdog()
        } catch (e: Throwable) {
        }
    }
}
