package com.calvovik.app.store

/** имя prefs-записи секрета по id ключа */
private val sockSecretKeyName = { id: Int -> "sock_secret_$id" }
