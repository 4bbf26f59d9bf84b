package com.evratra.rembrowse.model

/**
 * Lightweight URL scheme for opening terminal tabs:
 *
 *   rem://terminal                       — open the picker tab
 *   rem://terminal/host/<hostId>         — open a terminal against a *saved* SSH host
 *   rem://terminal/ssh/<u>@<h>:<p>       — open a terminal tab to an ad-hoc address
 */
object TerminalUrls {

    fun isTerminalUrl(url: String): Boolean =
        url.trim().run {
            equals("rem://terminal", ignoreCase = true) ||
                startsWith("rem://terminal/", ignoreCase = true)
        }

    fun parse(url: String): TerminalTarget? {
        if (!isTerminalUrl(url)) return null
        val trimmed = url.trim()
        return when {
            trimmed.startsWith("rem://terminal/host/", ignoreCase = true) -> {
                val id = trimmed.substring("rem://terminal/host/".length).trim('/').takeIf { it.isNotBlank() }
                if (id != null) TerminalTarget.SavedHost(id) else TerminalTarget.Picker
            }
            trimmed.startsWith("rem://terminal/ssh/", ignoreCase = true) -> {
                val rest = trimmed.substring("rem://terminal/ssh/".length).trim('/')
                // An unparsable address still yields the picker, so parse returns null only for
                // URLs that are not terminal URLs.
                parseAddress(rest) ?: TerminalTarget.Picker
            }
            else -> TerminalTarget.Picker
        }
    }

    fun urlFor(target: TerminalTarget): String = when (target) {
        TerminalTarget.Picker -> "rem://terminal"
        is TerminalTarget.SavedHost -> "rem://terminal/host/${target.hostId}"
        is TerminalTarget.Address -> "rem://terminal/ssh/${target.display}"
    }

    fun parseAddress(input: String): TerminalTarget.Address? {
        // Very lenient: "user@host:port" or "user@host".
        val s = input.trim()
        // The "ssh " prefix check is case-sensitive, unlike the URL prefix checks in parse.
        val (userHostPort, flagPort) = if (s.startsWith("ssh ")) {
            // Handle ssh command-style: `ssh user@host -p 22`.
            var tokens = s.removePrefix("ssh ").trim()
            // For example, "ssh bob@h -p 2200" matches "-p 2200" and leaves "bob@h". A -p value
            // too large for Int makes toIntOrNull fail, and the whole parse returns null.
            val match = Regex("""(?:^|\s)-p\s*(\d+)(?:\s|$)""").find(tokens)
            val port = if (match != null) {
                val p = match.groupValues[1].toIntOrNull() ?: return null
                tokens = tokens.replaceRange(match.range, " ").trim()
                p
            } else null
            // Any remaining space, such as an unsupported extra option, rejects the input.
            if (' ' !in tokens) Pair(tokens, port) else return null
        } else Pair(s, null)
        val atIdx = userHostPort.lastIndexOf('@')
        // lastIndexOf lets the user part itself contain @. An @ at the first or last position
        // means an empty user or host, which is rejected.
        if (atIdx <= 0 || atIdx == userHostPort.length - 1) return null
        val user = userHostPort.substring(0, atIdx)
        val hostPart = userHostPort.substring(atIdx + 1)
        if (user.any { it.isWhitespace() }) return null

        // Accept bracketed IPv6: host is "[host]:port".
        val (host, inlinePort) = if (hostPart.startsWith("[")) {
            val close = hostPart.indexOf(']')
            if (close < 0) return null
            val h = hostPart.substring(1, close)
            val tail = hostPart.substring(close + 1)
            val p = if (tail.isEmpty()) {
                null
            } else if (tail.startsWith(":")) {
                // For example, "[::1]:2222" gives host ::1 and port 2222. Any other text after the
                // closing bracket, or a non-numeric port, is rejected.
                tail.substring(1).toIntOrNull() ?: return null
            } else return null
            h to p
        } else {
            val colon = hostPart.lastIndexOf(':')
            // Only a single colon separates a port; with more colons the whole part is the host.
            if (colon >= 0 && hostPart.count { it == ':' } == 1) {
                hostPart.substring(colon + 1).toIntOrNull()?.let { p ->
                    hostPart.substring(0, colon) to p
                } ?: return null
            } else {
                hostPart to null
            }
        }
        if (host.isBlank() || host.any { it.isWhitespace() || it == '/' }) return null
        // An inline port takes precedence over the -p flag, and 22 is used when neither is given.
        // Ports such as 0 or 70000 then fail the range check.
        val resolvedPort = inlinePort ?: flagPort ?: 22
        if (resolvedPort !in 1..65535) return null
        return TerminalTarget.Address(username = user, hostname = host, port = resolvedPort)
    }
}
