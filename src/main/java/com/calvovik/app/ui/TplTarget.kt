package com.calvovik.app.ui

// Target of a per-object sub-editor of a key: the key's host and id, the object's id and label.
data class TplTarget(val host: String, val keyId: Int, val objId: Int, val label: String)
