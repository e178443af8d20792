/*
 * Where an action comes from: the host's own entries or a guest key.
 */
package com.calvovik.app.data

enum class ActionSource { HOST_OWN, GUEST }
