package com.calvovik.app.store

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Экспорт состояния приложения в один файл `.ekb`, зашифрованный паролем.
 * Вместе с настройками сохраняются seed клиентских ID и хост сервера исходной
 * установки, чтобы гостевые ключи можно было перенести.
 *
 * Файл шифруется AES-256-GCM с паролем, который вводит сам пользователь. Формат:
 * ```
 * offset 0  : magic "CALVOVIK"             (8 байт)
 * offset 8  : версия формата              (1 байт, сейчас 1)
 * offset 9  : kdf id                      (1 байт: 1 PBKDF2WithHmacSHA256)
 * offset 10 : iterations                  (4 байта big endian, 600000)
 * offset 14 : salt                        (16 байт, raw)
 * offset 30 : nonce                       (12 байт, raw)
 * offset 42 : ciphertext + GCM tag         (остаток)
 * ```
 * Ключ: AES-256 из PBKDF2WithHmacSHA256(пароль, salt, iterations). `iterations`
 * хранится в шапке, так что файлы с другим числом итераций тоже открываются. Шапка
 * целиком идёт в AEAD как AAD, так что подмена итераций или заголовка ломает GCM tag.
 *
 * Внутри шифра лежит JSON: снимок Prefs без ключей из [SKIP], каждое значение
 * завёрнуто в `{"t":<type>,"v":<value>}` («s» String, «b» Boolean, «i» Int,
 * «l» Long, «f» Float, «ss» StringSet), чтобы при восстановлении записать значение
 * с тем же типом.
 */
object Backup {

    private const val MAGIC = "CALVOVIK"
    private const val VERSION = 1
    private const val KDF_PBKDF2 = 1
    /**
     * 8+1+1+4+16+12 = 42, the offset where ciphertext starts. It must match buildHeader and the
     * slices in decode.
     */
    private const val HEADER_LEN = 8 + 1 + 1 + 4 + 16 + 12
    private const val SALT_LEN = 16
    private const val NONCE_LEN = 12
    const val MIN_PASSWORD = 8
    /** Итерации PBKDF2 на свежих экспортах. Хранятся в заголовке, чтение берёт число оттуда. */
    private const val ITERATIONS = 600_000

    /** Ключи, которые принадлежат этой установке и в копию не попадают. */
    private val SKIP = setOf(
        "fcm_token", "device_fp", "fp_seed",
        "cached_promo", "cached_promo_ts", "clicked_promos",
        "widget_bindings",
    )

    /** Запись с seed клиентских ID исходной установки, нужен для переноса гостевых ключей. */
    const val SRC_SEED = "backup_src_seed"
    /** Запись с хостом сервера исходной установки. */
    const val SRV_HOST = "backup_server_host"

    data class Info(val created: Long, val device: String, val count: Int)

    /** Файл не является копией или его формат не поддерживается; сообщения читаемые. */
    class BadFormat(msg: String) : Exception(msg)
    /** Криптографически неотличимо от порчи: неверный пароль или повреждённый шифр, не различаем намеренно. */
    class BadPassword : Exception("wrong password")

    /** Разобранная, ещё не применённая копия. */
    data class Parsed(val entries: Map<String, Any>, val info: Info) {
        val deviceId: String? get() = entries["device_id"] as? String
        val deviceSecret: String? get() = entries["device_secret"] as? String
        /** Seed клиентских ID исходной установки, если он есть в копии. */
        val srcSeed: String? get() = entries[SRC_SEED] as? String
        /** Гостевые ключи для миграции на новый fingerprint. Пары (ключ, host). */
        val guestKeys: List<Pair<String, String>>
            get() = try {
                // guest_keys is itself a JSON string. Any parse error discards the whole list.
                val arr = org.json.JSONArray(entries["guest_keys"] as? String ?: "[]")
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.getJSONObject(i)
                    // Entries with a blank key are skipped. A missing host falls back to
                    // "host.example".
                    val k = o.optString("key").ifBlank { return@mapNotNull null }
                    k to o.optString("host", "host.example")
                }
            } catch (_: Exception) { emptyList() }
        /**
         * Аккаунты владельца как тройки (host, id, secret) для перелогина после
         * восстановления. Два формата: массив `owner_accounts`, каждый со своим
         * сервером, или одиночный аккаунт из `device_id` + `device_secret`.
         */
        val ownerAccounts: List<Triple<String, String, String>>
            get() {
                val raw = entries["owner_accounts"] as? String
                // A non-blank owner_accounts always decides the result, even when it parses to an
                // empty list. The device_id/device_secret fallback is then never used.
                if (!raw.isNullOrBlank()) {
                    return try {
                        val arr = org.json.JSONArray(raw)
                        (0 until arr.length()).mapNotNull { i ->
                            val o = arr.getJSONObject(i)
                            // An account missing any of host, id or secret is skipped.
                            val h = o.optString("host").ifBlank { return@mapNotNull null }
                            val id = o.optString("id").ifBlank { return@mapNotNull null }
                            val sec = o.optString("secret").ifBlank { return@mapNotNull null }
                            Triple(h, id, sec)
                        }
                    } catch (_: Exception) { emptyList() }
                }
                // Одиночный аккаунт, сервер = текущий [Prefs.serverHost].
                val id = deviceId; val sec = deviceSecret
                // The host is read when this getter runs, so after apply it is the restored
                // SRV_HOST, not the one present at parse time.
                if (id != null && sec != null) return listOf(Triple(Prefs.serverHost, id, sec))
                return emptyList()
            }
    }

    /** Собирает каждую переносимую настройку в plaintext JSON, шифрует [password]. */
    fun export(ctx: Context, password: String): ByteArray {
        val all = Prefs.snapshot()
        val entries = JSONObject()
        var count = 0
        for ((name, value) in all) {
            if (name in SKIP) continue
            val node = JSONObject()
            when (value) {
                is String -> node.put("t", "s").put("v", value)
                is Boolean -> node.put("t", "b").put("v", value)
                is Int -> node.put("t", "i").put("v", value)
                is Long -> node.put("t", "l").put("v", value)
                is Float -> node.put("t", "f").put("v", value.toDouble())
                is Set<*> -> node.put("t", "ss").put(
                    "v", org.json.JSONArray().also { a -> value.forEach { a.put(it.toString()) } },
                )
                else -> continue  // незнакомый тип пропускаем
            }
            entries.put(name, node); count++
        }
        // Seed и хост этой установки, чтобы на новом устройстве перенести гостевые ключи.
        entries.put(SRC_SEED, JSONObject().put("t", "s").put("v", Prefs.fpSeed()))
        entries.put(SRV_HOST, JSONObject().put("t", "s").put("v", Prefs.serverHost))
        // This counts the two entries written just above.
        count += 2
        val meta = JSONObject()
            .put("app", "calvovik").put("ver", VERSION)
            .put("created", System.currentTimeMillis() / 1000)
            .put("device", Build.MODEL ?: "")
            .put("count", count)
            .put("entries", entries)
        val plain = meta.toString().toByteArray(Charsets.UTF_8)

        // Шапка собирается до шифрования, так она идёт в AAD.
        val rnd = SecureRandom()
        // A fresh salt and nonce on every export give a new key and a new nonce, so no GCM nonce
        // is reused under a key.
        val salt = ByteArray(SALT_LEN).also { rnd.nextBytes(it) }
        val nonce = ByteArray(NONCE_LEN).also { rnd.nextBytes(it) }
        // The header must exist before encryption because it is passed as AAD before doFinal.
        val header = buildHeader(salt, nonce, ITERATIONS)
        val key = deriveKey(password, salt, ITERATIONS)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A 128-bit tag adds 16 bytes after the ciphertext.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(header)  // шапка тоже аутентифицируется, не только шифр
        }
        val ct = cipher.doFinal(plain)

        // Output size is 42 + plaintext length + 16.
        return ByteArrayOutputStream(header.size + ct.size).also {
            it.write(header); it.write(ct)
        }.toByteArray()
    }

    /**
     * Расшифровывает и разбирает файл, НИЧЕГО не записывая; записывает [apply].
     * Бросает [BadPassword] при неверном пароле/повреждении, [BadFormat] при чужом файле.
     */
    fun parse(blob: ByteArray, password: String): Parsed {
        val (entries, info) = decode(blob, password)
        return Parsed(entries, info)
    }

    /**
     * Записывает распарсенную копию в Prefs, потом [extra] поверх. Seed и хост
     * исходной установки обычными записями не пишутся, хост ставится отдельно.
     * Возвращает сводку копии.
     */
    fun apply(parsed: Parsed, extra: Map<String, Any> = emptyMap()): Info {
        // Map minus then plus means keys in extra override restored entries. Extra may even put
        // back SRC_SEED or SRV_HOST.
        Prefs.restoreSnapshot(parsed.entries - SRC_SEED - SRV_HOST + extra)
        (parsed.entries[SRV_HOST] as? String)?.takeIf { it.isNotBlank() }
            ?.let { Prefs.setServerHost(it) }
        return parsed.info
    }

    /**
     * pending is null when nothing needs a retry.
     */
    data class MoveResult(val failed: Int, val pending: String?)

    /**
     * Переносит гостевые ключи с исходного seed по ОДНОМУ, на хосте каждого ключа.
     * Возвращает число неудач и JSON с переносами для повтора через
     * [retryPendingMoves] (`move_too_soon` и обрывы сети). Делает сетевые запросы,
     * не вызывать на main.
     */
    fun moveGuestKeys(parsed: Parsed): MoveResult {
        /**
         * Without a seed, every key counts as failed and nothing is queued for retry.
         */
        val seed = parsed.srcSeed
            ?: return MoveResult(parsed.guestKeys.size, null)  // в копии нет seed: перенести нельзя
        var failed = 0
        val retryable = org.json.JSONArray()
        for ((key, host) in parsed.guestKeys) {  // по ОДНОМУ, host каждого
            // Any exception from keyMove becomes null here and is treated as a network failure.
            // The old fingerprint comes from the source seed and the new one from this
            // installation.
            val r = runCatching { Api.keyMove(key, Prefs.fpFrom(seed, host), Prefs.newFpFor(host), host) }.getOrNull()
            val ok = r?.optInt("ok") == 1
            // Only the first 8 characters of the key hash are logged, not the key.
            HostService.getInstance()?.log("backup move key ${GuestSign.keyHash(key).take(8)} on $host: ${if (ok) r?.optString("bound") else (r?.optString("error") ?: "network")}")
            if (!ok) {
                failed++
                // «слишком рано» и обрыв сети копим для повтора.
                if (r == null || r.optString("error") == "move_too_soon")
                    retryable.put(org.json.JSONObject().put("k", key).put("h", host))
            }
        }
        val pending = if (retryable.length() != 0)
            /**
             * The seed is stored with the keys so a retry can recompute the old fingerprint after
             * the parsed copy is gone.
             */
            org.json.JSONObject().put("seed", seed).put("keys", retryable).toString() else null
        return MoveResult(failed, pending)
    }

    fun move(parsed: Parsed): MoveResult = moveGuestKeys(parsed)

    /**
     * [apply] вместе с итогом [move]: число неудач покажется после перезапуска,
     * отложенные переносы ждут [retryPendingMoves].
     */
    fun applyMove(parsed: Parsed, r: MoveResult): Info = apply(parsed,
        mapOf<String, Any>(Prefs.RESTORE_KEYS_FAILED to r.failed) + (r.pending?.let { mapOf(Prefs.PENDING_KEY_MOVES to it) } ?: emptyMap()))

    /** Повтор отложенных переносов из `pendingKeyMoves`. */
    fun retryPendingMoves() {
        val raw = Prefs.pendingKeyMoves() ?: return
        // An unreadable pending record, or one without a seed, is cleared rather than retried
        // forever.
        val o = try { org.json.JSONObject(raw) } catch (_: Exception) { Prefs.setPendingKeyMoves(null); return }
        val seed = o.optString("seed").ifBlank { null } ?: run { Prefs.setPendingKeyMoves(null); return }
        val arr = o.optJSONArray("keys") ?: org.json.JSONArray()
        val left = org.json.JSONArray()
        for (i in 0 until arr.length()) {
            // Items that are not objects are dropped, not carried over.
            val item = arr.optJSONObject(i) ?: continue
            val k = item.optString("k"); val h = item.optString("h")
            val r = runCatching { Api.keyMove(k, Prefs.fpFrom(seed, h), Prefs.newFpFor(h), h) }.getOrNull()
            val err = r?.optString("error") ?: ""
            HostService.getInstance()?.log("backup move retry ${GuestSign.keyHash(k).take(8)}: ${if (r?.optInt("ok") == 1) "ok" else err.ifBlank { "network" }}")
            // Оставляем на следующий запуск только «слишком рано» и обрывы сети.
            if (r == null || err == "move_too_soon") left.put(item)
        }
        // put replaces only keys, so the seed stays. An empty list clears the record.
        Prefs.setPendingKeyMoves(if (left.length() == 0) null else o.put("keys", left).toString())
    }

    /** Разбор и применение копии за один вызов. */
    fun import(ctx: Context, blob: ByteArray, password: String): Info = apply(parse(blob, password))

    /**
     * Разбирает и расшифровывает контейнер [blob] с [password]. Бросает [BadFormat]
     * или [BadPassword].
     */
    private fun decode(blob: ByteArray, password: String): Pair<Map<String, Any>, Info> {
        // The minimum of 58 bytes is the 42-byte header plus the 16-byte GCM tag, which is present
        // even for an empty plaintext.
        if (blob.size < HEADER_LEN + 16) throw BadFormat("файл слишком короткий")
        if (String(blob, 0, 8, Charsets.US_ASCII) != MAGIC)
            throw BadFormat("это не копия Calvovik")

        // The mask reads the byte as unsigned, 0 to 255.
        val ver = blob[8].toInt() and 0xFF
        if (ver != VERSION) throw BadFormat("версия копии $ver, приложение понимает $VERSION")
        val kdf = blob[9].toInt() and 0xFF
        if (kdf != KDF_PBKDF2) throw BadFormat("незнакомый способ шифрования")

        // ByteBuffer is big-endian by default, and the wrap puts position at 10. For example,
        // 600000 is stored as 00 09 27 C0.
        val buf = ByteBuffer.wrap(blob, 10, 4)
        val iterations = buf.int
        // Ограничиваем число итераций из файла: слишком мало делает пароль тривиальным,
        // слишком много подвешивает устройство.
        if (iterations !in 10_000..5_000_000) throw BadFormat("подозрительное число итераций")

        // Salt is bytes 14 to 30, nonce 30 to 42, header 0 to 42, and ciphertext with tag from 42
        // to the end.
        val salt = blob.copyOfRange(14, 14 + SALT_LEN)
        val nonce = blob.copyOfRange(14 + SALT_LEN, HEADER_LEN)
        val header = blob.copyOfRange(0, HEADER_LEN)
        val ct = blob.copyOfRange(HEADER_LEN, blob.size)

        val key = deriveKey(password, salt, iterations)
        // Every cipher failure, not only a tag mismatch, is reported as BadPassword.
        val plain = try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(header)
                doFinal(ct)
            }
        } catch (_: Exception) {
            // Неверный пароль и повреждение оба ломают GCM тег, неотличимо.
            throw BadPassword()
        }

        // A plaintext that is not a JSON object throws org.json's JSONException here, not
        // BadFormat.
        val meta = JSONObject(String(plain, Charsets.UTF_8))
        if (meta.optString("app") != "calvovik") throw BadFormat("чужой файл")
        val obj = meta.optJSONObject("entries") ?: throw BadFormat("в копии нет данных")
        val parsed = LinkedHashMap<String, Any>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val name = keys.next()
            // Entries that are not objects are skipped.
            val node = obj.optJSONObject(name) ?: continue
            parsed[name] = when (node.optString("t")) {
                "s" -> node.optString("v")
                "l" -> node.optLong("v")
                "i" -> node.optInt("v")
                "f" -> node.optDouble("v").toFloat()
                "b" -> node.optBoolean("v")
                "ss" -> node.optJSONArray("v").let { a -> LinkedHashSet<String>().also { s -> for (i in 0 until (a?.length() ?: 0)) s.add(a!!.optString(i)) } }
                else -> continue  // неизвестный тип пропускаем
            }
        }
        // A copy must restore at least one entry.
        if (parsed.isEmpty()) throw BadFormat("в копии нет записей")
        // The count is the number of decoded entries, including SRC_SEED and SRV_HOST, not the count
        // stored in meta. created is in seconds and is 0 if absent.
        return parsed to Info(meta.optLong("created"), meta.optString("device"), parsed.size)
    }

    /** Кладёт зашифрованный файл в cache/backup/ и возвращает системный share sheet. */
    fun shareIntent(ctx: Context, blob: ByteArray): Intent {
        val dir = File(ctx.cacheDir, "backup").apply { mkdirs() }
        // This removes every earlier file in the folder, not only older backups.
        dir.listFiles()?.forEach { it.delete() }  // убираем прежние копии, чтобы кэш не раздувался
        // Locale.US keeps the digits in the name ASCII.
        val name = "calvovik-${SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())}.ekb"
        val f = File(dir, name).apply { writeBytes(blob) }
        // The authority must match a FileProvider declared for this path, otherwise getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, f.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, null)
    }

    /** Быстрая проверка по magic: похоже ли на зашифрованную копию. */
    fun looksLikeBackup(blob: ByteArray): Boolean =
        blob.size > HEADER_LEN && String(blob, 0, 8, Charsets.US_ASCII) == MAGIC

    private fun buildHeader(salt: ByteArray, nonce: ByteArray, iterations: Int): ByteArray {
        val b = ByteBuffer.allocate(HEADER_LEN)
        // The write order must match the offsets read in decode.
        b.put(MAGIC.toByteArray(Charsets.US_ASCII))
        b.put(VERSION.toByte()); b.put(KDF_PBKDF2.toByte()); b.putInt(iterations)
        b.put(salt)  // offset 14, nonce идёт сразу после
        b.put(nonce)  // offset 30
        return b.array()
    }

    /**
     * 256 bits gives a 32-byte key, so AES-256 is used.
     */
    private fun deriveKey(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256))
            .encoded
}
