/*
 * Stores secrets as strings under string keys, which are built from prefixed ids.
 */
package com.evratra.rembrowse.data

/**
 * A key/value store for secrets such as host passwords and private keys.
 */
interface SecretStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)

    companion object {
        // The prefixes keep passwords and private keys that share an id from colliding.
        fun hostPassword(hostId: String): String = "host-password:$hostId"
        fun privateKey(keyId: String): String = "private-key:$keyId"
    }
}
