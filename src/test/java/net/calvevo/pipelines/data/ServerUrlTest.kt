/*
 * Pins how ServerUrl.validate refuses or normalizes a typed server address, and how
 * resolveArtifactUrl joins artifact paths to it.
 */
package net.calvevo.pipelines.data

import net.calvevo.pipelines.data.transport.ServerUrl
import net.calvevo.pipelines.data.transport.ServerUrl.ErrorKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerUrlTest {
    @Test
    fun validateRefusesWhatIsNotAServerEndpoint() {
        assertEquals(ErrorKind.EMPTY, ServerUrl.validate("   ").kind)
        assertEquals(ErrorKind.MALFORMED, ServerUrl.validate("ws://host name/").kind)
        // Without "//", host is read as the scheme, so this is a scheme refusal rather than a
        // missing one.
        assertEquals(ErrorKind.UNSUPPORTED_SCHEME, ServerUrl.validate("host:8081").kind)
        assertEquals(ErrorKind.UNSUPPORTED_SCHEME, ServerUrl.validate("http://host:8081/connect").kind)
        assertEquals(ErrorKind.USER_INFO, ServerUrl.validate("ws://me@host/connect").kind)
        assertEquals(ErrorKind.FRAGMENT, ServerUrl.validate("ws://host/connect#x").kind)
        assertEquals(ErrorKind.MISSING_HOST, ServerUrl.validate("ws:///connect").kind)
    }

    @Test
    fun validateNormalizesTheEndpoint() {
        // Surrounding spaces are trimmed, the scheme is lowercased and /connect is added when no
        // path is given; ws maps to http.
        val plain = ServerUrl.validate(" WS://host:8081 ")
        assertEquals("ws://host:8081/connect", plain.wsUrl)
        assertEquals("http://host:8081/connect", plain.httpUrl)
        assertEquals(8081, plain.port)
        // An empty fragment is dropped and the query kept, and wss with no port means 443.
        val secure = ServerUrl.validate("wss://host/api?x=1#")
        assertEquals("wss://host/api?x=1", secure.wsUrl)
        assertEquals("https://host/api?x=1", secure.httpUrl)
        assertEquals(443, secure.port)
    }

    @Test
    fun resolveArtifactUrlJoinsRelativeUrlsToTheConfiguredOrigin() {
        assertEquals("http://h:8081/artifacts/1/a.png", ServerUrl.resolveArtifactUrl("ws://h:8081/connect", "/artifacts/1/a.png"))
        // Port 443 is dropped from the https origin, and a path without a leading slash is joined
        // the same way.
        assertEquals("https://h/artifacts/1/a.png", ServerUrl.resolveArtifactUrl("wss://h:443/connect", "artifacts/1/a.png"))
        // An absolute artifact URL is returned as it is, even with no server configured.
        assertEquals("https://cdn/a.png", ServerUrl.resolveArtifactUrl("", "https://cdn/a.png"))
        assertNull(ServerUrl.resolveArtifactUrl("ws://h/connect", "  "))
        assertNull(ServerUrl.resolveArtifactUrl("not a url", "/a.png"))
    }
}
