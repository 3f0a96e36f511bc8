/*
 * Moves the dm_company session cookie between an in-memory CookieManager and secure storage under
 * "company-session", tied to one origin and the active account. Saving stores the single valid
 * cookie with an expiry capped at 28800 seconds; restoring rebuilds it with the remaining lifetime
 * if every field still checks out. Both require the stored account to be the active one, so a
 * switched account neither receives nor overwrites another's session.
 */
package id.co.cynolin.admin;

import android.content.Context;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

import org.json.JSONObject;

final class NativeAccountCookies {

    private NativeAccountCookies() {}

    static void restore(Context context, String origin, CookieManager manager) throws Exception {
        JSONObject session = NativeAccountSecure.read(context, "company-session");
        String accountId = NativeAccountStorage.activeAccountId(context);
        // On a mismatch of schema, origin or account, the stored entry is left in place and
        // nothing is added.
        if (session == null || session.optInt("schema") != 1
            || !session.optString("origin").equals(origin)
            || !NativeAccountStorage.accountId(accountId)
            || !session.optString("accountId").equals(accountId)) return;
        // Remaining lifetime in whole seconds; for example an expiresAt 3,600,000 ms ahead gives
        // 3600.
        long maxAge = (session.optLong("expiresAt") - System.currentTimeMillis()) / 1000L;
        String value = session.optString("value");
        // An expired entry, one longer than the 28800-second cap, or a value not 64 lowercase hex
        // characters is deleted rather than restored.
        if (maxAge <= 0 || maxAge > 28800L
            || !value.matches("[a-f0-9]{64}")) {
            NativeAccountSecure.remove(context, "company-session");
            return;
        }

        HttpCookie cookie = new HttpCookie("dm_company", value);
        cookie.setVersion(0); cookie.setHttpOnly(true); cookie.setSecure(true);
        cookie.setPath("/"); cookie.setMaxAge(maxAge);
        manager.getCookieStore().add(URI.create(origin), cookie);
    }

    static void save(Context context, String origin, CookieManager manager, String accountId)
        throws Exception {
        // Refuses to save when the account changed since the caller captured accountId.
        if (!NativeAccountStorage.accountId(accountId)
            || !accountId.equals(NativeAccountStorage.activeAccountId(context))) {
            throw new IllegalStateException("Akun sesi telah berubah.");
        }
        HttpCookie found = null;
        for (HttpCookie cookie : manager.getCookieStore().get(URI.create(origin))) {
            if (!cookie.getName().equals("dm_company") || cookie.hasExpired()) continue;
            if (!cookie.getSecure() || !cookie.isHttpOnly() || !cookie.getPath().equals("/")
                || !cookie.getValue().matches("[a-f0-9]{64}")) continue;
            // More than one valid dm_company cookie is treated as an error rather than picking
            // one.
            if (found != null) throw new IllegalStateException("Sesi perusahaan ganda.");
            found = cookie;
        }
        // No valid cookie means the session ended, so any stored copy is dropped.
        if (found == null) {
            NativeAccountSecure.remove(context, "company-session");
            return;
        }
        JSONObject previous = NativeAccountSecure.read(context, "company-session");
        // Clamps the cookie's max-age to 0..28800 seconds; a max-age of -1 gives expiry now, which
        // restore then discards, and 50000 is capped to eight hours ahead.
        long issued = System.currentTimeMillis()
            + Math.min(28800L, Math.max(0L, found.getMaxAge())) * 1000L;
        // Keep the earlier expiry when the same session cookie is saved again
        long expiresAt = previous != null && previous.optString("origin").equals(origin)
            && previous.optString("accountId").equals(accountId)
            && previous.optString("value").equals(found.getValue())
            ? Math.min(issued, previous.optLong("expiresAt")) : issued;
        NativeAccountSecure.write(context, "company-session", new JSONObject()
            .put("schema", 1).put("origin", origin).put("accountId", accountId)
            .put("value", found.getValue()).put("expiresAt", expiresAt));
    }

    /**
     * Failures while removing are ignored, so clearing never throws.
     */
    static void clear(Context context) {
        try {
            NativeAccountSecure.remove(context, "company-session");
        } catch (Exception ignored) {
        }
    }
}
