/*
 * Keeps two JSON strings in a private SharedPreferences file: the PKCE transaction awaiting a
 * callback, and the signed-in session. savePendingTransaction must come before
 * consumePendingTransaction, which hands the transaction back at most once.
 */
package top.telsalia.pocketiddemo

import android.content.Context

import org.json.JSONObject

class AuthSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("pocketid_demo_prefs", Context.MODE_PRIVATE)

    fun savePendingTransaction(tx: PkceTransaction) {
        val obj = JSONObject().apply {
            put("state", tx.state)
            put("nonce", tx.nonce)
            put("codeVerifier", tx.codeVerifier)
            put("codeChallenge", tx.codeChallenge)
        }
        // apply() writes to disk asynchronously, and because every save uses the same key, a later
        // save overwrites any earlier pending transaction.
        prefs.edit().putString(KEY_PENDING_TX, obj.toString()).apply()
    }

    fun consumePendingTransaction(): PkceTransaction? {
        val raw = prefs.getString(KEY_PENDING_TX, null) ?: return null
        // The entry is removed before parsing, so a corrupt value yields null and is also gone,
        // and a second call returns null.
        prefs.edit().remove(KEY_PENDING_TX).apply()
        return runCatching {
            val obj = JSONObject(raw)
            PkceTransaction(
                state = obj.getString("state"),
                nonce = obj.getString("nonce"),
                codeVerifier = obj.getString("codeVerifier"),
                codeChallenge = obj.getString("codeChallenge")
            )
        }.getOrNull()
    }

    fun saveSession(session: StoredAuthSession) {
        // The stored format is whatever StoredAuthSession.toJson produces, and loadSession reads
        // it back with fromJson.
        prefs.edit().putString(KEY_SESSION, session.toJson().toString()).apply()
    }

    fun loadSession(): StoredAuthSession? {
        val raw = prefs.getString(KEY_SESSION, null) ?: return null
        // An entry that fails to parse returns null but stays stored until clearSession removes it.
        return runCatching { StoredAuthSession.fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun clearSession() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    companion object {
        private const val KEY_PENDING_TX = "pending_pkce_tx"
        private const val KEY_SESSION = "auth_session"
    }
}
