/*
 * Supports an authorization-code sign-in with PKCE. newTransaction draws a random state, nonce and
 * code verifier and derives the S256 challenge. buildAuthorizationUri puts these values into the
 * authorization request. Afterwards, decodeJwtPayload turns an ID token into a claims object, and
 * validateIdTokenClaims checks those claims against the expected issuer, client id and nonce. The
 * same PkceTransaction has to be kept from building the request until the check, so that its nonce
 * can be compared.
 */
package top.telsalia.pocketiddemo

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object PkceHelper {
    private val random = SecureRandom()
    /**
     * Uses the URL-safe alphabet with no '=' padding, so tokens and challenges go into query
     * strings unchanged, in the unpadded form S256 expects.
     */
    private val urlEncoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    /**
     * Padding is optional for this decoder, so it accepts JWT segments, which carry none.
     */
    private val urlDecoder: Base64.Decoder = Base64.getUrlDecoder()

    /**
     * Encoded length is about 4/3 of byteCount: 32 bytes give 43 characters and 24 bytes give 32.
     */
    fun randomUrlSafeToken(byteCount: Int = 32): String {
        val bytes = ByteArray(byteCount)
        random.nextBytes(bytes)
        return urlEncoder.encodeToString(bytes)
    }

    fun computeS256Challenge(codeVerifier: String): String {
        // The verifier is ASCII by construction, so these are the exact bytes that get hashed; the
        // 32-byte digest encodes to 43 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return urlEncoder.encodeToString(digest)
    }

    fun newTransaction(): PkceTransaction {
        // 48 random bytes encode to 64 characters, inside PKCE's 43 to 128 character verifier
        // range.
        val verifier = randomUrlSafeToken(48)
        return PkceTransaction(
            state = randomUrlSafeToken(24),
            nonce = randomUrlSafeToken(24),
            codeVerifier = verifier,
            codeChallenge = computeS256Challenge(verifier),
        )
    }

    fun buildAuthorizationUri(
        authorizationEndpoint: String,
        clientId: String,
        redirectUri: String,
        scopes: String,
        tx: PkceTransaction,
    ): Uri {
        // appendQueryParameter percent-encodes each value and keeps any query already on the
        // endpoint.
        return Uri.parse(authorizationEndpoint)
            .buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", scopes)
            .appendQueryParameter("state", tx.state)
            .appendQueryParameter("nonce", tx.nonce)
            .appendQueryParameter("code_challenge", tx.codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    /**
     * Throws IllegalArgumentException unless there are exactly three dot-separated parts; bad
     * Base64 or non-JSON payloads also throw.
     */
    fun decodeJwtPayload(jwt: String): JSONObject {
        val parts = jwt.split(".")
        require(parts.size == 3) { "Invalid JWT format" }
        val payloadBytes = urlDecoder.decode(parts[1])
        return JSONObject(payloadBytes.toString(Charsets.UTF_8))
    }

    /**
     * Returns normally only when every check passes; the first failing check throws
     * IllegalArgumentException whose message names it.
     */
    fun validateIdTokenClaims(
        claims: JSONObject,
        expectedIssuer: String,
        expectedClientId: String,
        expectedNonce: String?,
        nowEpochSec: Long = (System.currentTimeMillis() / 1000L),
    ) {
        val iss = claims.optString("iss", "")
        require(iss == expectedIssuer) { "Issuer mismatch: expected $expectedIssuer, got $iss" }

        val aud = claims.opt("aud")
        // aud may be a single string or an array, and an array passes if any entry equals the
        // client id; any other type, or a missing aud, fails.
        val audOk = when (aud) {
            is String -> aud == expectedClientId
            is JSONArray -> (0 until aud.length()).any { idx -> aud.optString(idx) == expectedClientId }
            else -> false
        }
        require(audOk) { "Audience mismatch for $expectedClientId" }

        // Allows 60 seconds of clock skew
        val exp = claims.optLong("exp", 0L)
        // A missing exp reads as 0 and fails; with now=1000, exp=941 passes but exp=940 is
        // rejected.
        require(exp > nowEpochSec - 60) { "ID token expired (exp=$exp, now=$nowEpochSec)" }

        // A null expectedNonce skips the nonce check entirely.
        if (expectedNonce != null) {
            val tokenNonce = claims.optString("nonce", "")
            require(tokenNonce == expectedNonce) { "Nonce mismatch" }
        }
    }
}
