/*
 * Checks the NativeJobAccess route rules against the menus that NativeJobDesk builds. Every action
 * a desk shows at a site must pass workRoute, while chosen routes that belong to other desks, or
 * that need the account role, must be refused by route or workRoute.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The job-desk menus against the route rules that gate every work screen. */
public class NativeJobDeskTest {
    @Test
    public void everyDeskMayOpenItsOwnMenuAtEitherKindOfSite() {
        // One project site and the office warehouse are both tried, because atSite can give a desk
        // a different menu at each kind of site.
        for (String site : List.of("SAA", "GUDANG KANTOR (KARANGAN)")) {
            for (NativeJobDesk desk : NativeJobDesk.all()) {
                for (NativeJobDesk.Action action : desk.atSite(site).actions()) {
                    // The message names desk, route and site so that a failure points at the exact
                    // menu entry; the desk id fills both of the first two arguments, so role and
                    // day desk agree.
                    assertTrue(desk.id() + " · " + action.route() + " · " + site,
                            NativeJobAccess.workRoute(desk.id(), desk.id(), false, action.route(), null, site));
                }
            }
        }
    }

    @Test
    public void anotherDesksWorkIsRefusedWhereTheRulesSaySo() {
        // Service reminders and daily unit assignments belong to the fleet coordinator.
        assertFalse(NativeJobAccess.route("mechanic", false, "field:service"));
        assertFalse(NativeJobAccess.route("driver", false, "planning:daily"));
        // Stock lists need the stock module, and supply work is for the logistics desks.
        assertFalse(NativeJobAccess.route("operator", false, "list:stock"));
        assertFalse(NativeJobAccess.route("qc", false, "supply:requests"));
        // Leadership reads but does not record.
        assertFalse(NativeJobAccess.route("leadership", false, "pick-unit:operation"));
        // Attendance review follows the account role, not the desk picked for the day.
        assertFalse(NativeJobAccess.workRoute("pic", "driver", false, "attendance:review", null, "SAA"));
    }
}
