/*
 * Converts a signed-in session's tokens, expiry and cached JSON text to a JSONObject and back.
 * toJson and fromJson use the same keys, so what one writes the other reads. The userinfo and
 * claims data stay raw JSON strings, not nested objects.
 */
package top.telsalia.pocketiddemo

import org.json.JSONObject

data class StoredAuthSession(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String,
    val expiresAtEpochMs: Long,
    val userInfoJson: String,
    val idTokenClaimsJson: String,
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("accessToken", accessToken)
            // JSONObject.NULL keeps the key present; putting a Kotlin null would remove it.
            put("refreshToken", refreshToken ?: JSONObject.NULL)
            put("idToken", idToken)
            put("expiresAtEpochMs", expiresAtEpochMs)
            put("userInfoJson", userInfoJson)
            put("idTokenClaimsJson", idTokenClaimsJson)
        }
    }

    companion object {
        /**
         * Only accessToken and idToken are required, and they throw JSONException when absent; an
         * empty refreshToken also becomes null, expiry defaults to 0, and the JSON strings default
         * to an empty object.
         */
        fun fromJson(obj: JSONObject): StoredAuthSession {
            return StoredAuthSession(
                accessToken = obj.getString("accessToken"),
                // A JSON null must not come back as the string "null"
                refreshToken = if (obj.isNull("refreshToken")) null else obj.optString("refreshToken", "").ifEmpty { null },
                idToken = obj.getString("idToken"),
                expiresAtEpochMs = obj.optLong("expiresAtEpochMs", 0L),
                userInfoJson = obj.optString("userInfoJson", "{}"),
                idTokenClaimsJson = obj.optString("idTokenClaimsJson", "{}"),
            )
        }
    }
}
