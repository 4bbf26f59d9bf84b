/*
 * Local replacement servers for this machine (not part of the app): starts the replacement for the
 * add-ons catalogue (AmoCatalogueServer) and the replacement for the update server (UpdateServer) on
 * loopback, and sets the system properties that point the app at them ([AMO_PROPERTY],
 * [UPDATE_PROPERTY]). Also holds the self-signed key both use: the catalogue serves its .xpi files
 * over https with it (the app keeps only https download links), and the update APK is signed with it.
 */
package com.evratra.rembrowse.stubs.servers

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object LocalServers {
    /** The catalogue's search address (OkHttpAmoApiClient's baseUrl). */
    const val AMO_PROPERTY = "rembrowse.amoBaseUrl"

    /** The folder update.json and the APK are read from (OkHttpUpdateSource's hosted address). */
    const val UPDATE_PROPERTY = "rembrowse.updateUrl"

    class Running(val catalogue: AmoCatalogueServer, val updates: UpdateServer) : Closeable {
        override fun close() {
            catalogue.close()
            updates.close()
        }
    }

    /**
     * Starts both servers on loopback: the catalogue over [dataFile], the update server over
     * [updateFolder] with an APK of com.evratra.rembrowse built at [versionCode]/[versionName].
     * Sets [AMO_PROPERTY] and [UPDATE_PROPERTY] and makes this JVM trust the servers' certificate.
     */
    @JvmStatic
    @JvmOverloads
    fun start(
        dataFile: File = File("stubs/amo/addons.json"),
        updateFolder: File = kotlin.io.path.createTempDirectory("rembrowse-updates").toFile(),
        versionName: String = "0.15.0",
        versionCode: Int = 36,
    ): Running {
        LocalKey.trustOnThisMachine()
        val catalogue = AmoCatalogueServer(dataFile)
        val updates = UpdateServer(updateFolder)
        val apk = UpdateServer.buildApk(File(updateFolder, "RemBrowse-$versionName.apk"), versionName, versionCode)
        updates.publish(apk, versionName, versionCode)
        System.setProperty(AMO_PROPERTY, catalogue.searchUrl)
        System.setProperty(UPDATE_PROPERTY, updates.baseUrl)
        return Running(catalogue, updates)
    }

    /** Args (all optional): data file, update folder, version name, version code. Runs until killed. */
    @JvmStatic
    fun main(args: Array<String>) {
        val running = start(
            dataFile = File(args.getOrElse(0) { "stubs/amo/addons.json" }),
            updateFolder = args.getOrNull(1)?.let { File(it).apply { mkdirs() } }
                ?: kotlin.io.path.createTempDirectory("rembrowse-updates").toFile(),
            versionName = args.getOrElse(2) { "0.15.0" },
            versionCode = args.getOrNull(3)?.toInt() ?: 36,
        )
        println("-D$AMO_PROPERTY=${running.catalogue.searchUrl}")
        println("-D$UPDATE_PROPERTY=${running.updates.baseUrl}")
        println("-Djavax.net.ssl.trustStore=${LocalKey.trustStore.path} -Djavax.net.ssl.trustStorePassword=${LocalKey.PASSWORD}")
        Thread.currentThread().join()
    }
}

/** A self-signed key for 127.0.0.1, made once per JVM with the JDK's keytool. */
internal object LocalKey {
    const val PASSWORD = "rembrowse"
    const val ALIAS = "local"
    val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")

    val keyStoreFile: File by lazy {
        val file = File(kotlin.io.path.createTempDirectory("rembrowse-key").toFile(), "local.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650",
            "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        file
    }
    val keyStore: KeyStore by lazy { KeyStore.getInstance(keyStoreFile, PASSWORD.toCharArray()) }
    val certificate: X509Certificate get() = keyStore.getCertificate(ALIAS) as X509Certificate

    /** Server side: TLS with the key. */
    val serverContext: SSLContext by lazy {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD.toCharArray())
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** The JDK's trusted certificates plus this key's, written to a file for javax.net.ssl.trustStore. */
    val trustStore: File by lazy {
        val trusted = runCatching {
            KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray())
        }.getOrElse { KeyStore.getInstance("PKCS12").apply { load(null, null) } }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        trusted.aliases().toList().forEach { alias ->
            trusted.getCertificate(alias)?.let { store.setCertificateEntry(alias, it) }
        }
        store.setCertificateEntry("rembrowse-local", certificate)
        File(kotlin.io.path.createTempDirectory("rembrowse-trust").toFile(), "trust.p12").also { file ->
            FileOutputStream(file).use { store.store(it, PASSWORD.toCharArray()) }
        }
    }

    /** Client side: this JVM's default TLS (HttpsURLConnection, new OkHttp clients) trusts the key. */
    fun trustOnThisMachine() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(KeyStore.getInstance(trustStore, PASSWORD.toCharArray()))
        val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
