package com.calvovik.app.ui

import androidx.compose.runtime.MutableState
import com.calvovik.app.data.BleObject

internal class DeleteBleAction(
    private val bleObject: BleObject,
    private val deleteBleId: MutableState<Int?>
) : () -> Unit {
    /**
     * Only records bleObject.id in deleteBleId; this callback deletes nothing itself.
     */
    override fun invoke() {
        deleteBleId.value = bleObject.id
    }
}
