/*
 * Checks NativeWorkEntry.route, which maps a requested route and four flags to the route that is
 * actually shown. When the first flag is false, home goes to account:profile, an empty route goes
 * to work:fields, and account:login passes through. Home reaches itself only with all four flags
 * true.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The entry gate that every route of MainActivity.render passes through. */
public class NativeWorkEntryTest {
    @Test
    public void newUserIsSentToFieldsThenSignInThenRoles() {
        assertEquals("work:fields", NativeWorkEntry.route("", false, false, false, false));
        assertEquals("account:profile", NativeWorkEntry.route("home", false, false, false, false));
        assertEquals("account:login", NativeWorkEntry.route("account:login", false, false, false, false));
        assertEquals("site-summary", NativeWorkEntry.route("site-summary", true, false, false, false));
        // With the second flag false, home still goes to account:profile even though the last two
        // are true.
        assertEquals("account:profile", NativeWorkEntry.route("home", true, false, true, true));
        assertEquals("work:fields", NativeWorkEntry.route("home", true, true, false, false));
        // The first three flags true and the last one false send both home and work:roles to
        // work:roles.
        assertEquals("work:roles", NativeWorkEntry.route("home", true, true, true, false));
        assertEquals("work:roles", NativeWorkEntry.route("work:roles", true, true, true, false));
        assertEquals("home", NativeWorkEntry.route("home", true, true, true, true));
    }
}
