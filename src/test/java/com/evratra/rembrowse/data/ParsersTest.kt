/*
 * Checks UpdateManifests and AmoJsonParser against JSON strings built in the test. manifest()
 * wraps an apks object with a chosen version code, and sha is 64 hex characters, the length of a
 * SHA-256 hex digest. Bad entries are dropped one by one, while a manifest that ends up unusable
 * is rejected whole.
 */
package com.evratra.rembrowse.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    private val sha = "AB".repeat(32)

    private fun manifest(code: Int, apks: String) = """{"versionName":"1.2","versionCode":$code,"apks":{$apks}}"""

    @Test
    fun updateManifestParsesAndDropsBadEntries() {
        // Next to the kept arm64 entry, the other two differ only by a file name that climbs out
        // with ../ and by a three-character sha256; both are dropped.
        val parsed = UpdateManifests.parse(manifest(40, """
            "arm64-v8a":{"file":"app-arm64.apk","sha256":"$sha","size":100},
            "x86":{"file":"../x86.apk","sha256":"$sha","size":100},
            "armeabi-v7a":{"file":"app-v7.apk","sha256":"abc","size":100}"""))!!
        assertEquals(setOf("arm64-v8a"), parsed.apks.keys)
        // The uppercase digest comes back lowercased.
        assertEquals(sha.lowercase(), parsed.apks.getValue("arm64-v8a").sha256)
        // No usable APK, or no positive version code, rejects the whole manifest.
        assertNull(UpdateManifests.parse(manifest(40, """"x86":{"file":"a.apk","sha256":"$sha","size":0}""")))
        assertNull(UpdateManifests.parse(manifest(0, """"x86":{"file":"a.apk","sha256":"$sha","size":1}""")))
        assertNull(UpdateManifests.parse("not json"))
    }

    @Test
    fun updateForPicksTheFirstSupportedAbiOfANewerVersion() {
        val parsed = UpdateManifests.parse(manifest(40, """
            "x86_64":{"file":"app-x64.apk","sha256":"$sha","size":5},
            "arm64-v8a":{"file":"app-arm64.apk","sha256":"$sha","size":7}"""))!!
        // Installed version 35 is older than 40. The device order puts armeabi-v7a first, which
        // the manifest lacks, so arm64-v8a wins even though x86_64 comes first in the manifest.
        // The URL is the passed base plus the entry's file.
        val update = UpdateManifests.updateFor(parsed, 35, listOf("armeabi-v7a", "arm64-v8a", "x86_64"), "https://h/dl/")!!
        assertEquals("arm64-v8a", update.abi)
        assertEquals("https://h/dl/app-arm64.apk", update.url)
        assertEquals(7L, update.size)
        // A filesBaseUrl in the manifest takes the place of the base passed in.
        assertEquals("https://files/app-arm64.apk",
            UpdateManifests.updateFor(parsed.copy(filesBaseUrl = "https://files/"), 35, listOf("arm64-v8a"), "https://h/")!!.url)
        // An installed code equal to the manifest's is not older, so no update is offered.
        assertNull(UpdateManifests.updateFor(parsed, 40, listOf("arm64-v8a"), "https://h/"))
        assertNull(UpdateManifests.updateFor(parsed, 35, listOf("mips"), "https://h/"))
    }

    @Test
    fun amoResultsBecomeAddonsWithAuthorAndXpi() {
        // Four results: a full one, a repeat of the guid a@x, one whose XPI is on http, and one
        // with only an id.
        val body = """{"results":[
            {"guid":"a@x","slug":"a","name":{"_default":"de","de":"Hallo"},"summary":"S","icon_url":"https://i/a.png",
             "authors":[{"name":"Ann"}],"ratings":{"average":4.5},"weekly_downloads":12,
             "current_version":{"version":"2.0","file":{"url":"https://f/a.xpi"}}},
            {"guid":"a@x","current_version":{"file":{"url":"https://f/dup.xpi"}}},
            {"guid":"b@x","current_version":{"file":{"url":"http://f/b.xpi"}}},
            {"id":"c","current_version":{"file":{"url":"https://f/c.xpi"}}}]}"""
        val addons = AmoJsonParser.parseSearchResponse(body)
        // The repeated guid and the http XPI are dropped, and the id-only result keeps its id; the
        // order of the input is kept.
        assertEquals(listOf("a@x", "c"), addons.map { it.id })
        val a = addons[0]
        // The name comes from the entry that _default points at, de here.
        assertEquals(listOf("Hallo", "Ann", "https://f/a.xpi", "2.0"), listOf(a.name, a.author, a.xpiUrl, a.version))
        assertEquals(4.5, a.rating, 0.0)
        // With no name, author or version, the parser falls back to the id, Unknown author and
        // 1.0.
        assertEquals(listOf("c", "Unknown author", "1.0"), listOf(addons[1].name, addons[1].author, addons[1].version))
    }
}
