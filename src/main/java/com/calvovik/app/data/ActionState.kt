/*
 * Connection state of an action: connecting, ready, offline or failed authentication.
 */
package com.calvovik.app.data

enum class ActionState { CONNECTING, READY, OFFLINE, AUTH_FAIL }
