/*
 * Derives a per-id name string: id 12 yields sock_creds_pushed_12.
 */
package com.calvovik.app.store

private val sockCredsPushedKeyName = { id: Int -> "sock_creds_pushed_$id" }
