/*
 * Each job desk on the desk picker is opened, first at the first listed site and then at the
 * office warehouse. On each desk's home, every task card is tapped, the screen it opens is
 * checked, and the test comes back. openCards uses reach to scroll a card into view before tapping
 * it. route reads the activity's private navigation state to compare the route with the one the
 * action names. Every openCards call starts and ends on the desk picker, so the loops can run them
 * one after another.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The owner picks every job desk on "Pilih jobdesk" and opens each task card of its home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class WorkRolesTest {
    private static final String OFFICE = "GUDANG KANTOR (KARANGAN)";

    @Test
    public void everyDeskCardOpensItsScreen() throws Exception {
        AppDriver app = AppDriver.owner("target/tests/work-roles");
        String screen = app.screen();
        assertTrue(screen, screen.contains("Pilih jobdesk"));
        // The site chosen first is not the office warehouse, so its label is its key.
        String site = screen.lines().filter(line -> line.startsWith("[choice] ")).findFirst().orElseThrow().substring(9);
        // Each call ends back on the desk picker, and the next call needs to start there.
        for (NativeJobDesk desk : NativeJobDesk.all()) openCards(app, desk, site);
        // The office warehouse has its own variant of a desk's menu.
        app.perform("tap " + site, "tap Gudang Kantor (Karangan)");
        // Only desks whose warehouse variant differs (atSite returns another object) are checked a
        // second time here.
        for (NativeJobDesk desk : NativeJobDesk.all()) if (desk.atSite(OFFICE) != desk) openCards(app, desk, OFFICE);
    }

    /** Picks the desk, taps each of its task cards on home and comes back; ends on the desk picker. */
    private static void openCards(AppDriver app, NativeJobDesk desk, String site) throws Exception {
        // Opening the desk must land on its home, which shows the focus heading and the
        // description of the desk's variant for this site.
        String screen = reach(app, desk.title());
        assertTrue(screen, screen.contains("Fokus pekerjaan") && screen.contains(desk.atSite(site).description()));
        // The cards come from NativeRoleHome.workActions for the same desk and site, so the test
        // follows the app's own card list.
        for (NativeJobDesk.Action action : NativeRoleHome.workActions(desk.id(), site)) {
            screen = reach(app, action.title());
            // Every failure is labelled with the desk, card and site, followed by the whole
            // screen.
            String where = desk.id() + " · " + action.title() + " at " + site + "\n" + screen;
            assertFalse(where, screen.contains("(toast) Menu ini belum tersedia"));
            // The second line of the screen must be the back button, which shows that the card
            // opened a new screen rather than staying on home.
            assertTrue(where, screen.startsWith("[button] Kembali", screen.indexOf('\n') + 1));
            assertEquals(where, action.route(), route(app));
            // Back must return to the desk home before the next card is reached.
            assertTrue(app.perform("back").contains("Fokus pekerjaan"));
        }
        // A second back leaves the desk home for the desk picker.
        app.perform("back");
    }

    /** Scrolls until a line of the screen is exactly the text, then taps it. */
    private static String reach(AppDriver app, String text) throws Exception {
        String screen = app.screen();
        // The text is sought downward first, then upward. If the down pass finds it, the while
        // test of the up pass already holds and nothing scrolls.
        for (String way : List.of("down", "up")) {
            try {
                while (screen.lines().noneMatch(text::equals)) screen = app.perform("scroll " + way);
            } catch (AssertionError end) {
                screen = app.screen();
            }
        }
        // The tap runs even when neither pass found the text.
        return app.perform("tap " + text);
    }

    private static String route(AppDriver app) throws Exception {
        // MainActivity's private nav field is read by reflection; its current() is the route the
        // tapped card must match.
        Field nav = MainActivity.class.getDeclaredField("nav");
        nav.setAccessible(true);
        return ((NativeRules.Navigation) nav.get(app.activity())).current();
    }
}
