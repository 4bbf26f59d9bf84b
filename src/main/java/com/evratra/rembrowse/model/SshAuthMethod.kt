/*
 * SSH authentication methods, parsed from stored names with a PASSWORD fallback.
 */
package com.evratra.rembrowse.model

enum class SshAuthMethod {
    PASSWORD,
    KEY,
    ;

    companion object {
        /**
         * Case-sensitive name match; null or unknown values yield PASSWORD.
         */
        fun fromNameOrDefault(value: String?): SshAuthMethod =
            entries.firstOrNull { it.name == value } ?: PASSWORD
    }
}
