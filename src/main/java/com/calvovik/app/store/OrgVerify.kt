package com.calvovik.app.store

// Организация считается проверенной только на основном хосте.
object OrgVerify {
    /**
     * Ids of zero or below are never verified, whatever the host.
     */
    fun isVerified(orgId: Int, host: String): Boolean =
        orgId > 0 && host == "home.example"
}
