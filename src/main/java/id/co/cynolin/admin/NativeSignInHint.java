package id.co.cynolin.admin;

import java.util.Set;

/** Validates sign-in hints for the current account. */
final class NativeSignInHint {
  record Hint(String email, String reason) {
    /**
     * An empty reason is a valid hint that asks for no sign-in; message() is then empty.
     */
    boolean requiresSignIn() { return !reason.isEmpty(); }
    String message() {
      if (reason.equals("denied")) return "Sesi akun berakhir atau izin berubah. Masuk kembali untuk memeriksa akun. Catatan dan foto tetap tersimpan.";
      if (reason.equals("signed-out")) return "Anda sudah keluar dari akun. Masuk kembali untuk melanjutkan. Catatan dan foto tetap tersimpan.";
      return "";
    }
  }

  /**
   * Returns null unless the schema is exactly Integer 1, the hint's account equals the current
   * non-null account, and email and reason are strings.
   */
  static Hint inspect(Object schema, Object accountId, String currentAccountId,
      Object email, Object reason) {
    if (!Integer.valueOf(1).equals(schema) || !(accountId instanceof String id)
        || currentAccountId == null || !currentAccountId.equals(id)
        || !(email instanceof String value) || !(reason instanceof String hint)) return null;
    // A hint may be malformed or spoofed; only a well-formed email and a known reason are accepted.
    if (value.length() > 254
        || !value.matches("[^\\s\\p{Cntrl}@]+@[^\\s\\p{Cntrl}@]+\\.[^\\s\\p{Cntrl}@]+")
        || !Set.of("", "denied", "signed-out").contains(hint)) return null;
    return new Hint(value, hint);
  }

  private NativeSignInHint() {}
}
