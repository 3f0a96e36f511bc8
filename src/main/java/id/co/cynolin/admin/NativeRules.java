/*
 * Holds shared input rules and a page back stack. Dates use the Asia/Makassar zone and strict ISO
 * form, quantities accept a comma or a dot as the decimal mark, and required text is trimmed and
 * capped. Navigation keeps a route stack whose bottom entry is always its root.
 */
package id.co.cynolin.admin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NativeRules {
    private NativeRules() { }

    /**
     * Uses the Asia/Makassar zone, so the date does not follow the device zone.
     */
    public static String today() { return LocalDate.now(ZoneId.of("Asia/Makassar")).toString(); }

    public static boolean validDate(String value) {
        // The pattern plus parsing rejects dates that do not exist: "2024-02-30" matches the
        // pattern, but LocalDate.parse throws, so the result is false.
        try { return value != null && value.matches("\\d{4}-\\d{2}-\\d{2}") && LocalDate.parse(value).toString().equals(value); }
        catch (RuntimeException error) { return false; }
    }

    /**
     * Allows up to twelve integer digits with no leading zeros and up to six decimals; "1,5" gives
     * 1.5, and "01" is rejected.
     */
    public static BigDecimal quantity(String value) {
        if (value == null || !value.trim().matches("(?:0|[1-9]\\d{0,11})(?:[.,]\\d{1,6})?"))
            throw new IllegalArgumentException("Isi angka nol atau lebih, maksimal 6 desimal.");
        return new BigDecimal(value.trim().replace(',', '.'));
    }

    public static String clean(String value) { return value == null ? "" : value.trim(); }

    public static void require(String value, String label) {
        if (clean(value).isEmpty()) throw new IllegalArgumentException("Isi " + label.toLowerCase(Locale.ROOT) + ".");
        // Length is measured on the untrimmed value; a null value has already failed the emptiness
        // check.
        if (value.length() > 4000) throw new IllegalArgumentException(label + " terlalu panjang.");
    }

    /**
     * The stack is never empty and always starts with root.
     */
    public static final class Navigation {
        private final ArrayList<String> stack = new ArrayList<>();
        private final String root;

        public Navigation(String root) { requireRoute(root); this.root = root; stack.add(root); }
        public Navigation() { this("home"); }
        private static void requireRoute(String value) {
            if (value == null || value.isBlank()) throw new IllegalArgumentException("Halaman tujuan belum tersedia.");
        }
        public String current() { return stack.get(stack.size() - 1); }
        public int size() { return stack.size(); }
        public void push(String route) {
            requireRoute(route);
            // For a root other than home, pushing the root resets the stack to that root; pushing
            // the current route is ignored.
            if (!root.equals("home") && route.equals(root)) {
                section(root);
            } else if (!route.equals(current())) {
                stack.add(route);
            }
        }
        public void selectDepartment() { section("workspace"); }
        public void section(String route) {
            // For example, with root "home", section("map") leaves [home, map].
            requireRoute(route); stack.clear(); stack.add(root); if (!route.equals(root)) stack.add(route);
        }
        public boolean back() {
            // Returns false instead of ever removing the root.
            if (stack.size() == 1) return false;
            stack.remove(stack.size() - 1); return true;
        }
        public ArrayList<String> snapshot() { return new ArrayList<>(stack); }
        public void restore(List<String> value) {
            if (value == null || value.isEmpty()) return;
            boolean sameRoot = root.equals(value.get(0));
            // A saved stack that starts at an outer page gets this navigation's root put in front.
            boolean rootPath = !root.equals("home") && "home".equals(value.get(0))
                    || root.equals("work:fields") && "site-summary".equals(value.get(0));
            if (!sameRoot && !rootPath) return;
            for (int i = 0; i < value.size(); i++) {
                String route = value.get(i);
                // The whole saved stack is ignored if any entry is blank or, for a root other than
                // home, the root appears again after the first entry.
                if (route == null || route.isBlank() || !root.equals("home") && i > 0 && route.equals(root)) return;
            }
            ArrayList<String> candidate = new ArrayList<>();
            if (rootPath) candidate.add(root);
            candidate.addAll(value); stack.clear(); stack.addAll(candidate);
        }
    }
}
