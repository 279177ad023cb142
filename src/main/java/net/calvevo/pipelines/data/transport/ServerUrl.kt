package net.calvevo.pipelines.data.transport

import java.net.URI
import java.net.URISyntaxException

object ServerUrl {

    enum class ErrorKind {
        EMPTY, MALFORMED, UNSUPPORTED_SCHEME, MISSING_HOST, USER_INFO, FRAGMENT,
    }

    data class Validated(
        val valid: Boolean,
        /** Normalized `ws(s)://host[:port]/path[?query]`. */
        val wsUrl: String? = null,
        /** Equivalent `http(s)://...` form of [wsUrl]. */
        val httpUrl: String? = null,
        val host: String? = null,
        val port: Int = 0,
        val secure: Boolean = false,
        val kind: ErrorKind? = null,
        val message: String? = null,
    )

    /**
     * Parse + normalize a user-entered ws:// or wss:// server endpoint. The path defaults to
     * /connect and any query string is preserved. Diagnostics are actionable.
     */
    fun validate(raw: String): Validated {
        // Trimming lets pasted input with surrounding whitespace parse instead of failing as
        // malformed.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return Validated(false, kind = ErrorKind.EMPTY, message = "Enter the Pipelines server URL, for example ws://192.168.1.20:8081/connect")
        }
        val uri = try {
            URI(trimmed)
        } catch (e: URISyntaxException) {
            return Validated(false, kind = ErrorKind.MALFORMED, message = "That is not a valid URL: ${e.reason ?: "malformed syntax"}")
        }
        val scheme = uri.scheme?.lowercase()
            ?: return Validated(false, kind = ErrorKind.UNSUPPORTED_SCHEME, message = "The URL must start with ws:// or wss://")
        if (scheme != "ws" && scheme != "wss") {
            return Validated(false, kind = ErrorKind.UNSUPPORTED_SCHEME, message = "Unsupported scheme \"$scheme\"; use ws:// (trusted LAN/VPN) or wss://")
        }
        if (uri.userInfo != null) {
            return Validated(false, kind = ErrorKind.USER_INFO,
                message = "Credentials are not supported; the server has no authentication. Remove userinfo from the URL")
        }
        // A bare trailing "#" has an empty fragment, passes this check and is dropped from the
        // output.
        if (!uri.fragment.isNullOrEmpty()) {
            return Validated(false, kind = ErrorKind.FRAGMENT, message = "Remove the # fragment; it is not part of the server endpoint")
        }
        // The host is null for authorities that URI cannot read as host[:port], so these are
        // reported here rather than as malformed.
        val host = uri.host
        if (host.isNullOrBlank()) {
            return Validated(false, kind = ErrorKind.MISSING_HOST,
                message = "The URL is missing a host, for example ws://192.168.1.20:8081/connect")
        }
        val secure = scheme == "wss"
        val defaultPort = if (secure) 443 else 80
        val port = if (uri.port != -1) uri.port else defaultPort
        val path = uri.path?.let { if (it.isBlank() || it == "/") "/connect" else it } ?: "/connect"
        val portPart = if (uri.port != -1) ":${uri.port}" else ""
        val qPart = if (uri.query.isNullOrEmpty()) "" else "?${uri.query}"
        val ws = "$scheme://$host$portPart$path$qPart"
        val http = (if (secure) "https" else "http") + "://$host$portPart$path$qPart"
        return Validated(true, wsUrl = ws, httpUrl = http, host = host, port = port, secure = secure)
    }

    /**
     * Resolve a possibly relative artifact [artifactUrl] against the [configured] server endpoint:
     * absolute http(s) URLs pass through; relative ones are joined to the configured host and port,
     * using https for a wss endpoint and http otherwise. The port is omitted when it is the default
     * one. Returns null when there is no URL or it cannot be resolved against a valid configured
     * endpoint.
     */
    fun resolveArtifactUrl(configured: String, artifactUrl: String): String? {
        val url = artifactUrl.trim()
        if (url.isEmpty()) return null
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        val validated = validate(configured)
        if (!validated.valid || validated.host.isNullOrBlank()) return null
        val portPart = if (validated.port > 0 && validated.port != (if (validated.secure) 443 else 80)) ":${validated.port}" else ""
        val origin = "${if (validated.secure) "https" else "http"}://${validated.host}$portPart"
        return origin + (if (url.startsWith("/")) url else "/$url")
    }
}
