/*
 * Checks the helpers that sign-in depends on, where a fault would not show on screen: the S256
 * PKCE challenge, ID token claim validation, one-time reading of the pending transaction, and how
 * OidcClient turns a token endpoint error into an exception message. Robolectric supplies the
 * Android context, and MockWebServer serves canned HTTP replies.
 */
package top.telsalia.pocketiddemo

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on, where a fault would not show on the screen. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun s256ChallengeMatchesRfc7636Example() {
        // A known verifier and challenge pair: the challenge is the unpadded base64url SHA-256 of
        // the verifier.
        assertEquals(
            "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
            PkceHelper.computeS256Challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk")
        )
    }

    @Test
    fun idTokenClaimChecks() {
        fun check(claims: JSONObject, nonce: String? = "n") =
            PkceHelper.validateIdTokenClaims(claims, "https://issuer", "client", nonce, nowEpochSec = 1000L)
        // With now at 1000, exp 941 (59 s past) passes and exp 940 (60 s past) fails, so the
        // allowed lateness is pinned to under 60 s.
        fun claims() = JSONObject().put("iss", "https://issuer").put("aud", "client").put("exp", 941L).put("nonce", "n")

        check(claims())
        // An aud array passes if it contains the client id.
        check(claims().put("aud", JSONArray(listOf("other", "client"))))
        // A null expected nonce skips the nonce comparison.
        check(claims().put("nonce", "other"), nonce = null)
        // Each case changes one claim from a valid set and must throw IllegalArgumentException,
        // labelled by its JSON.
        listOf(
            claims().put("iss", "https://other"),
            claims().put("aud", "other"),
            claims().put("aud", JSONArray(listOf("other"))),
            claims().apply { remove("aud") },
            claims().put("exp", 940L),
            claims().put("nonce", "other"),
        ).forEach { bad -> assertThrows(bad.toString(), IllegalArgumentException::class.java) { check(bad) } }
    }

    @Test
    fun pendingTransactionIsReadOnce() {
        val store = AuthSessionStore(RuntimeEnvironment.getApplication())
        val tx = PkceHelper.newTransaction()
        store.savePendingTransaction(tx)
        assertEquals(tx, store.consumePendingTransaction())
        // A second read gives null, so reading removes the transaction.
        assertNull(store.consumePendingTransaction())
    }

    @Test
    fun httpErrorMessageTakesDescriptionThenError() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"invalid_grant","error_description":"bad verifier"}"""))
            server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"invalid_grant"}"""))
            // error_description wins when present; error is the fallback.
            listOf("HTTP 400: bad verifier", "HTTP 400: invalid_grant").forEach { message ->
                val e = assertThrows(IllegalStateException::class.java) {
                    runBlocking { OidcClient().exchangeCode(server.url("/token").toString(), "code", "verifier") }
                }
                assertEquals(message, e.message)
            }
        }
    }
}
