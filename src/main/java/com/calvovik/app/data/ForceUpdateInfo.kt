package com.calvovik.app.data

/** Обязательное обновление, о котором сообщил сервер. */
class ForceUpdateInfo
