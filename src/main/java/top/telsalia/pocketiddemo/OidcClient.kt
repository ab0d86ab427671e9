/*
 * Talks to the identity provider over HTTP with HttpURLConnection, running each public call on
 * Dispatchers.IO. fetchDiscovery yields the endpoints that the caller then passes into
 * exchangeCode, refreshToken and fetchUserInfo, and the class keeps no state between calls. Every
 * request goes through httpGet or httpPostForm into readResponse. readResponse returns the body
 * text for a 2xx status and otherwise throws IllegalStateException, while a missing required JSON
 * field throws JSONException.
 */
package top.telsalia.pocketiddemo

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 轻量级 OIDC/OAuth2 客户端实现，不依赖任何第三方 OIDC 库。
 * - HTTP 请求使用 [HttpURLConnection]
 * - JSON 解析使用 Android 内置 [org.json.JSONObject]
 * - UserInfo 以原始 [JSONObject] 传递，调用方按需读取任意字段
 */
class OidcClient {

    // -------------------------------------------------------------------------
    // 1. OIDC Discovery
    // -------------------------------------------------------------------------

    /** 获取 OIDC Discovery 信息，测量延迟。 */
    suspend fun fetchDiscovery(): OidcDiscovery = withContext(Dispatchers.IO) {
        val startMs = System.currentTimeMillis()
        val raw = httpGet(OidcConfig.DISCOVERY_URL)
        // latencyMs covers connecting, sending and reading the body in httpGet, but not the JSON
        // parsing below.
        val latencyMs = System.currentTimeMillis() - startMs

        val obj = JSONObject(raw)
        // issuer and the three endpoints are required and throw JSONException if absent. Only
        // end_session_endpoint has a fallback, built from OidcConfig.ISSUER, which reads the
        // oidc.issuer property on each access.
        OidcDiscovery(
            issuer = obj.getString("issuer"),
            authorizationEndpoint = obj.getString("authorization_endpoint"),
            tokenEndpoint = obj.getString("token_endpoint"),
            userinfoEndpoint = obj.getString("userinfo_endpoint"),
            endSessionEndpoint = obj.optString("end_session_endpoint", "${OidcConfig.ISSUER}/api/oidc/end-session"),
            latencyMs = latencyMs
        )
    }

    // -------------------------------------------------------------------------
    // 2. Authorization Code + PKCE 换 Token
    // -------------------------------------------------------------------------

    /**
     * 使用 authorization code + PKCE code_verifier 换取 tokens。
     */
    suspend fun exchangeCode(
        tokenEndpoint: String,
        code: String,
        codeVerifier: String
    ): TokenResponse = withContext(Dispatchers.IO) {
        // No client secret is sent: the client identifies itself with client_id plus the PKCE
        // code_verifier, and the server compares redirect_uri with the one used in the
        // authorization request.
        val body = formEncode(
            mapOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to OidcConfig.REDIRECT_URI,
                "client_id" to OidcConfig.CLIENT_ID,
                "code_verifier" to codeVerifier
            )
        )
        val obj = JSONObject(httpPostForm(tokenEndpoint, body))
        // An absent or empty refresh_token or id_token becomes null through takeIf, and a missing
        // expires_in becomes 3600 seconds, while a missing access_token throws.
        TokenResponse(
            accessToken = obj.getString("access_token"),
            refreshToken = obj.optString("refresh_token", "").takeIf { it.isNotEmpty() },
            idToken = obj.optString("id_token", "").takeIf { it.isNotEmpty() },
            expiresInSec = obj.optLong("expires_in", 3600L)
        )
    }

    // -------------------------------------------------------------------------
    // 3. Refresh Token
    // -------------------------------------------------------------------------

    /**
     * 使用 refresh token 静默续签。
     */
    suspend fun refreshToken(
        tokenEndpoint: String,
        refreshToken: String
    ): TokenResponse = withContext(Dispatchers.IO) {
        // Unlike exchangeCode, this body carries no redirect_uri or code_verifier.
        val body = formEncode(
            mapOf(
                "grant_type" to "refresh_token",
                "refresh_token" to refreshToken,
                "client_id" to OidcConfig.CLIENT_ID
            )
        )
        val obj = JSONObject(httpPostForm(tokenEndpoint, body))
        TokenResponse(
            accessToken = obj.getString("access_token"),
            // 若未返回新 refresh token，沿用旧值
            refreshToken = obj.optString("refresh_token", "").ifEmpty { refreshToken },
            idToken = obj.optString("id_token", "").takeIf { it.isNotEmpty() },
            expiresInSec = obj.optLong("expires_in", 3600L)
        )
    }

    // -------------------------------------------------------------------------
    // 4. UserInfo
    // -------------------------------------------------------------------------

    /**
     * 使用 access token 获取用户信息（返回原始 JSONObject，调用方按需读取字段）。
     */
    suspend fun fetchUserInfo(
        userinfoEndpoint: String,
        accessToken: String
    ): JSONObject = withContext(Dispatchers.IO) {
        // A body that is not a JSON object makes JSONObject throw JSONException instead of
        // returning.
        JSONObject(httpGet(userinfoEndpoint, mapOf("Authorization" to "Bearer $accessToken")))
    }

    // -------------------------------------------------------------------------
    // Private HTTP helpers
    // -------------------------------------------------------------------------

    private fun httpGet(urlStr: String, headers: Map<String, String> = emptyMap()): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Both limits are 8000 ms, and exceeding either throws SocketTimeoutException, an
        // IOException that reaches the caller unchanged.
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        return readResponse(conn)
    }

    private fun httpPostForm(urlStr: String, formBody: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // doOutput must be set before outputStream is opened, or writing the body fails. Closing
        // the stream through use ends the body before readResponse asks for the status.
        conn.doOutput = true
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write(formBody.toByteArray(StandardCharsets.UTF_8)) }
        return readResponse(conn)
    }

    private fun readResponse(conn: HttpURLConnection): String {
        // Reading responseCode blocks until the status line arrives and throws IOException if the
        // connection fails.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null when the server sent no body, which leaves body as an empty
        // string.
        val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
        conn.disconnect()
        if (code !in 200..299) {
            // The message prefers error_description, then error, then the raw body. Example: a 400
            // with {"error":"invalid_grant"} gives "HTTP 400: invalid_grant". A non-JSON body
            // makes JSONObject throw, so getOrDefault falls back to the raw text.
            val errorMsg = runCatching {
                val errObj = JSONObject(body)
                errObj.optString("error_description").ifEmpty { errObj.optString("error", body) }
            }.getOrDefault(body)
            throw IllegalStateException("HTTP $code: $errorMsg")
        }
        return body
    }

    /**
     * URLEncoder turns spaces into '+', as form encoding expects, so a value "a b&c" becomes
     * "a+b%26c". Pairs keep the map's insertion order.
     */
    private fun formEncode(params: Map<String, String>): String =
        params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
}
