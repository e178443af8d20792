// Stand-in for the device keystore: the "AndroidKeyStore" JCA provider that Android supplies and the JVM
// (Robolectric) lacks. It keeps AES keys in memory under their alias, which is what androidx.security's MasterKey
// and Tink's Android keystore client ask of it. Install it once per JVM before the app starts: the tests get it
// through KeyStoreListener (surefire's listener), anything else calls AndroidKeyStore.install().
package com.calvovik.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for Android's device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        internal val keys = ConcurrentHashMap<String, Key>()
        fun install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore()) }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    }

    /** Takes a KeyGenParameterSpec (read by reflection: the app's android classes live in Robolectric's loader). */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 }?.let { size = it }
        }
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey().also { keys[alias] = it }
    }
}

/** Surefire listener (pom.xml) that installs the stand-in before any test creates the app. */
class KeyStoreListener : RunListener() {
    init { AndroidKeyStore.install() }
    override fun testRunStarted(description: Description?) = AndroidKeyStore.install()
}
