/*
 * Local replacement for the update server (the release download folder OkHttpUpdateSource reads),
 * for this machine only: serves the files of a folder over http on loopback, i.e. update.json
 * (versionName, versionCode, apks by ABI with file, sha256, size, as UpdateManifests reads it) and
 * the APK it names. publish writes update.json for an APK with its real size and SHA-256; buildApk
 * makes such an APK here: Debian's aapt packages a manifest of com.evratra.rembrowse at the given
 * version, and Debian's apksigner signs it with LocalKey (APK signature schemes v1-v3; Android's
 * parser wants v2 or later for targetSdk 30+).
 */
package com.evratra.rembrowse.stubs.servers

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(val folder: File, port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(LocalKey.LOOPBACK, port), 0)

    /** The folder's address, for OkHttpUpdateSource's hosted address. */
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val name = it.requestURI.path.removePrefix("/")
                val file = File(folder, name)
                if (name.isEmpty() || '/' in name || !file.isFile) return@use it.send(404, "Not found", "text/plain")
                it.responseHeaders.set("Content-Type", if (name.endsWith(".json")) "application/json" else "application/vnd.android.package-archive")
                it.sendResponseHeaders(200, file.length())
                file.inputStream().use { input -> input.copyTo(it.responseBody) }
            }
        }
        server.start()
    }

    /** Puts [apk] in the folder (if elsewhere) and writes update.json naming it for every ABI in [abis]. */
    fun publish(apk: File, versionName: String, versionCode: Int, abis: List<String> = ABIS): File {
        val served = File(folder, apk.name)
        if (served.canonicalFile != apk.canonicalFile) apk.copyTo(served, overwrite = true)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(served.readBytes())
            .joinToString("") { "%02x".format(it) }
        val apks = JSONObject()
        abis.forEach { abi ->
            apks.put(abi, JSONObject().put("file", served.name).put("sha256", sha256).put("size", served.length()))
        }
        val manifest = JSONObject().put("versionName", versionName).put("versionCode", versionCode).put("apks", apks)
        return File(folder, "update.json").apply { writeText(manifest.toString(2)) }
    }

    override fun close() = server.stop(0)

    companion object {
        val ABIS = listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")

        /** Builds a signed APK of [packageName] at [versionCode]/[versionName] into [out] with aapt. */
        fun buildApk(
            out: File,
            versionName: String,
            versionCode: Int,
            packageName: String = "com.evratra.rembrowse",
            frameworkRes: String = "/usr/share/android-framework-res/framework-res.apk",
        ): File {
            val work = kotlin.io.path.createTempDirectory("rembrowse-apk").toFile()
            val manifest = File(work, "AndroidManifest.xml").apply {
                writeText(
                    """
                    <manifest xmlns:android="http://schemas.android.com/apk/res/android"
                        package="$packageName" android:versionCode="$versionCode" android:versionName="$versionName">
                        <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35" />
                        <application android:label="RemBrowse" android:hasCode="false" />
                    </manifest>
                    """.trimIndent(),
                )
            }
            val unsigned = File(work, "unsigned.apk")
            run("aapt", "package", "-f", "-M", manifest.path, "-I", frameworkRes, "-F", unsigned.path)
            out.parentFile?.mkdirs()
            run(
                "apksigner", "sign", "--ks", LocalKey.keyStoreFile.path, "--ks-pass", "pass:${LocalKey.PASSWORD}",
                "--ks-key-alias", LocalKey.ALIAS, "--min-sdk-version", "26", "--v4-signing-enabled", "false", "--out", out.path, unsigned.path,
            )
            work.deleteRecursively()
            return out
        }

        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "${command[0]} failed: $output" }
        }
    }
}
