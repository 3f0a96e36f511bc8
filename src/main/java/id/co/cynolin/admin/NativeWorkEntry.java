/*
 * Picks the shell destination to open, sending the user to the account profile, field setup or
 * role setup until each prerequisite is met. Empty requests default to "work:fields".
 */
package id.co.cynolin.admin;

/** Account-first shell-entry routing independent of Android lifecycle objects. */
final class NativeWorkEntry {
  private NativeWorkEntry() {
  }

  static String route(String requested, boolean account, boolean profile, boolean fields,
      boolean roles) {
    String destination = requested == null || requested.isBlank() ? "work:fields" : requested;
    // "work:fields" and any "account:" destination skip every check.
    if (!destination.equals("work:fields") && !destination.startsWith("account:")) {
      if (!account) {
        return "account:profile";
      }
      // "site-summary" needs only an account. Other targets also need profile, fields and roles,
      // e.g. route("x", true, true, true, false) returns "work:roles".
      if (!destination.equals("site-summary")) {
        if (!profile) {
          return "account:profile";
        }
        if (!fields) {
          return "work:fields";
        }
        if (!destination.equals("work:roles") && !roles) {
          return "work:roles";
        }
      }
    }
    return destination;
  }
}
