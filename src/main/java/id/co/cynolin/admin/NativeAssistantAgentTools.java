/*
 * Runs three assistant tools (a plan draft, a daily assignment and a daily report PDF) as a
 * prepare, review and commit sequence over local data. captureScope records the account, service
 * origin, storage folder, database, site, department, job and authority state, and requireScope
 * captures it again and compares the two before and after each sensitive step. prepare validates
 * the request against a fresh local snapshot and stores a "prepared" record in secure account
 * storage, under a name built from the scope and the operation id. review returns only the fields
 * shown to the user. commit reloads that record, checks the review hash and the source hash, then
 * writes the PDF or saves the plan or assignment inside a database transaction, moving the stored
 * state from prepared through committing to committed. The inspect, prepare, review, commit and
 * artifact steps run while synchronized on the site's NativeSiteDataLifecycle lease object.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantAgentTools {
    /**
     * Carries the operation id through operationId() from the UnwrittenProof interface. commit
     * throws it when the source data no longer matches and the stored record is still in the
     * "prepared" state, so nothing has been saved for that operation. For a source-hash mismatch
     * it also requires that the record has no result.
     */
    static final class Changed extends IllegalStateException
            implements NativeAssistantAgentSession.UnwrittenProof {
        private final String operation;
        Changed(String operation, String message) { super(message); this.operation = operation; }
        @Override public String operationId() { return operation; }
    }
    /**
     * supported() checks tool names against this set, while route(), fields(), prepare() and
     * localRead's tool list handle the same three names separately. A new tool therefore has to be
     * added in each of those places.
     */
    private static final Set<String> TOOLS = Set.of(
            "planning.draft", "planning.assignment", "report.pdf");
    /**
     * Key stored inside each saved plan or assignment body, holding the operation id and tool.
     * existing() scans saved rows for it to find what an operation already wrote. commit removes
     * it before comparing a rebuilt plan body with the prepared one.
     */
    private static final String MARKER = "assistantAgentOperation";
    /**
     * Units and plans are cut off at this count. Fuel items, maps and the routes of each map make
     * the read fail instead when they exceed it.
     */
    private static final int MAX_CHOICES = 100;
    /**
     * Upper bound on plan or assignment rows that existing() will scan for an operation marker. A
     * larger list makes the duplicate check refuse to run.
     */
    private static final int MAX_RECORDS = 2_000;
    /**
     * Size limit in UTF-8 bytes (256 KiB) for the serialized prepared object, checked before it is
     * written to secure storage.
     */
    private static final int MAX_PREPARED = 262_144;

    private NativeAssistantAgentTools() {}

    static boolean supported(String tool) { return TOOLS.contains(tool); }
    private static JSONObject obj(Object... values) {
        return NativeSupply.obj(values);
    }

    private static void put(JSONObject target, String key, Object value) {
        NativeJson.put(target, key, value);
    }

    /**
     * Validation failures go through here and become IllegalStateException carrying the
     * user-facing message. Changed is a subclass of that type, so callers can catch both in one
     * place.
     */
    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Null becomes an empty string. Otherwise the trailing zeros are dropped and exponent form is
     * avoided: 12.500 gives "12.5", and 100, which stripTrailingZeros turns into 1E+2, still
     * prints as "100".
     */
    private static String number(BigDecimal value) {
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Each need below throws on the first failed check, so a scope is returned only when the
     * account, site, department, profile cache and registered identity all agree with what the
     * host reports.
     */
    static JSONObject captureScope(NativeFeatureHost host) throws Exception {
        need(host != null && host.store() != null, "Masuk akun dan pilih lokasi kerja terlebih dahulu.");
        var store = host.store();
        var context = store.context();
        String account = host.accountId();
        String site = host.site();
        // The account id must pass the format check, the context must be account-scoped, and the
        // account must still be the active one. An account switch made while the assistant is open
        // therefore fails here.
        need(NativeAccountStorage.accountId(account)
                && NativeAccountStorage.scoped(context)
                && account.equals(NativeAccountStorage.activeAccountId(context)),
                "Akun berubah. Buka kembali asisten pada akun yang aktif.");
        // Site and department must be non-blank, at most 80 characters and free of control
        // characters. The (?s) flag lets .* span newlines, so a control character anywhere in the
        // text is caught.
        need(site != null && !site.isBlank() && site.length() <= 80
                && !site.matches("(?s).*[\\p{Cntrl}].*"),
                "Pilih lokasi kerja yang sah.");
        need(host.department() != null && !host.department().isBlank()
                && host.department().length() <= 80
                && !host.department().matches("(?s).*[\\p{Cntrl}].*"),
                "Pilih bidang pekerjaan yang sah.");
        // The store's files folder must resolve to the same canonical path as the account's own
        // context. A store opened under a different account's compartment is rejected.
        String root = context.getFilesDir().getCanonicalPath();
        String live = NativeAccountStorage.contextFor(context, account).getFilesDir().getCanonicalPath();
        need(root.equals(live), "Ruang penyimpanan akun berubah.");
        String serviceOrigin = NativeAccountStorage.serviceOrigin(context);
        // The verified profile has to be schema 1, come from the current service origin, and have
        // a checkedAt time that NativeAccountPolicy.cacheUsable still accepts at the current
        // clock. A stale cache blocks every tool step until it is checked again.
        JSONObject profile = NativeAccountSecure.read(NativeAccountStorage.base(context), "verified-profile");
        need(profile != null
                && profile.optInt("schema") == 1
                && serviceOrigin.equals(profile.optString("origin"))
                && NativeAccountPolicy.cacheUsable(profile.optLong("checkedAt"),
                        System.currentTimeMillis()),
                "Profil akun perlu diperiksa kembali sebelum langkah ini dilanjutkan.");
        var identity = NativeAccountPolicy.inspect(profile.optJSONObject("account"),
                profile.optJSONObject("actor"), profile.optJSONObject("envelope"));
        // The registered job desk and manager flag from the profile must equal the host's
        // authorization values. A job desk the user picked in the interface cannot widen
        // permissions beyond the registered ones.
        need(identity.authorized() && account.equals(identity.accountId())
                && identity.jobDesk().equals(host.authorizationJobDesk())
                && identity.manager() == host.manager(),
                "Izin akun berubah. Pilihan tugas tidak menggantikan izin terdaftar.");
        need(identity.name().equals(host.person())
                && NativeWorkContext.roleAllowed(host.jobDesk(), identity.jobDesk(),
                        identity.manager()),
                "Nama atau tugas berbeda dari akun yang sedang aktif.");
        // If the envelope has no "profile" object, the revision in the reference is 0.
        JSONObject served = profile.optJSONObject("envelope").optJSONObject("profile");
        // Identity fields, sites, assignment, project, profile revision and the actor's
        // authorization fingerprint are fingerprinted together into "authority". A change to any
        // of them changes the scope and makes requireScope fail.
        JSONObject reference = obj("account", account, "name", identity.name(),
                "registeredJob", identity.jobDesk(), "manager", identity.manager(),
                "sites", new JSONArray(identity.sites()), "worker",
                identity.workerId(), "assignment", identity.assignmentId(), "project",
                identity.projectId(), "profileRevision",
                served == null ? 0 : served.optInt("revision"), "actor",
                NativeOfficeAccess.authorizationFingerprint(profile.optJSONObject("actor")));
        // "generation" comes from the site's data lifecycle and "authorityRevision" from shared
        // references. A change in either value after a step was prepared makes the scope
        // comparison fail.
        return obj("accountId", account, "origin", serviceOrigin, "compartment",
                root, "database", store.getDatabaseName(), "site",
                site, "department", host.department(),
                "jobDesk", host.jobDesk(), "authorizationJobDesk",
                identity.jobDesk(),
                "manager", identity.manager(), "person", identity.name(), "authority",
                NativeJson.fingerprint(reference),
                "authorityRevision",
                NativeSharedReferences.authorityRevision(store),
                "generation", NativeSiteDataLifecycle.generation(store, site));
    }

    /**
     * Compares canonical JSON of the expected scope with a fresh capture, so any differing field
     * fails with a single message. captureScope can also throw on its own, for example when the
     * profile cache has expired. A null expected scope always fails.
     */
    static void requireScope(NativeFeatureHost host, JSONObject expected) throws Exception {
        need(expected != null && NativeJson.canonical(expected)
                .equals(NativeJson.canonical(captureScope(host))),
                "Akun, lokasi, tugas, atau data lokasi berubah. Susun ulang langkah pada ruang kerja yang aktif.");
    }

    /**
     * The route must be permitted by NativeJobAccess.workRoute for the host's job, authorization
     * job, manager flag and site. Otherwise the explanation from NativeAssistantAuthorization is
     * used as the error message.
     */
    static void requireRoute(NativeFeatureHost host, String route, boolean write) {
        need(route != null && NativeJobAccess.workRoute(host.jobDesk(),
                host.authorizationJobDesk(),
                host.manager(), route, host.store(), host.site()),
                NativeAssistantAuthorization.explain(host, route));
        // A non-manager whose registered job is "leadership" may write only on the two report
        // routes or the attendance in, out and correct prefixes. Planning routes are refused for
        // writing.
        if (write && !host.manager() && host.authorizationJobDesk().equals("leadership")) {
            need(Set.of("reports:home", "reports:preview").contains(route)
                    || route.startsWith("attendance:in")
                    || route.startsWith("attendance:out")
                    || route.startsWith("attendance:correct"),
                    "Jabatan Pimpinan membuka ringkasan dan laporan. Pencatatan pekerjaan dilakukan petugas sesuai tugasnya.");
        }
        // Any write also needs a screen that is not summary-only and a site that still accepts new
        // work. report.pdf is checked with write=false, so it skips these checks.
        if (write) {
            need(!host.summaryReadOnly(), "Ringkasan hanya untuk dilihat. Buka halaman pekerjaan untuk mencatat.");
            need(NativeSites.newWorkAllowed(host.store(), host.site()),
                    "Lokasi sudah tidak aktif. Pilih lokasi aktif sebelum membuat catatan.");
        }
    }

    /**
     * The hash leaves out the reviewHash field itself. A prepared object that already carries its
     * hash therefore yields the same value as it did before the hash was added, which is what
     * receipt() relies on to detect edits.
     */
    static String reviewHash(JSONObject prepared) {
        JSONObject contract = NativeJson.copy(prepared);
        contract.remove("reviewHash");
        return NativeJson.fingerprint(contract);
    }

    /**
     * kind must be 1 to 10 lowercase letters, and the operation id must pass the same format check
     * as account ids. Only account, origin, compartment, database, site, generation and operation
     * id enter the fingerprint. With kind "tools" the result is "agent-tools-" followed by the
     * first 40 characters.
     */
    static String namespace(String kind, JSONObject scope, String operation) {
        need(kind != null && kind.matches("[a-z]{1,10}")
                && NativeAccountStorage.accountId(operation), "Identitas langkah belum sah.");
        return "agent-" + kind + "-" + NativeJson.fingerprint(obj(
                "accountId", scope.optString("accountId"),
                "origin", scope.optString("origin"),
                "compartment", scope.optString("compartment"),
                "database", scope.optString("database"),
                "site", scope.optString("site"),
                "generation", scope.optLong("generation"),
                "operationId", operation)).substring(0, 40);
    }

    /**
     * Unknown names throw IllegalArgumentException rather than the IllegalStateException from
     * need. Callers check supported() first or pass a tool that receipt() has already validated.
     */
    private static String route(String tool) {
        return switch (tool) {
            case "planning.draft" -> "planning:new:plan";
            case "planning.assignment" -> "planning:new:assignment";
            case "report.pdf" -> "reports:home";
            default -> throw new IllegalArgumentException("Alat ini belum tersedia.");
        };
    }

    /**
     * When future is false, the date may not be later than today. The string comparison follows
     * date order only because both sides use the fixed-width year-month-day form that
     * LocalDate.parse also reads. Year 0000 is rejected even if the format check accepts it.
     */
    private static String day(String value, boolean future) {
        need(NativeRules.validDate(value) && !value.startsWith("0000-")
                && (future || value.compareTo(NativeRules.today()) <= 0),
                "Isi tanggal yang sah" + (future ? "." : " dan tidak mendatang."));
        return value;
    }

    /**
     * A non-string value such as a number or boolean is rejected rather than converted. An absent
     * key gives "". The length limit applies after trimming, and control characters other than
     * newline and tab are refused anywhere in the text.
     */
    private static String text(JSONObject source, String key, int max, boolean required) {
        Object raw = source.opt(key);
        need(raw == null || raw instanceof String, "Isi " + key + " dengan teks.");
        String value = source.optString(key).trim();
        need(value.length() <= max
                && !value.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
                "Isian " + key + " terlalu panjang atau tidak sah.");
        if (required) need(!value.isBlank(), "Lengkapi " + key + " terlebih dahulu.");
        return value;
    }

    /**
     * The raw value is stringified, so an absent key becomes "null" and fails. The pattern allows
     * up to nine integer digits without leading zeros and one or two decimals after a dot or
     * comma: "1,25" passes, "007" and "1.234" fail.
     */
    private static BigDecimal quantity(JSONObject source, String key) {
        String raw = String.valueOf(source.opt(key));
        need(raw.matches("(?:0|[1-9][0-9]{0,8})(?:[.,][0-9]{1,2})?"),
                "Isi " + key + " dengan angka nol atau lebih, maksimal dua desimal.");
        return NativeRules.quantity(raw);
    }

    /**
     * Any key outside the allowed set fails the whole request. Extra details cannot pass through
     * the assistant and must be entered through the ordinary form.
     */
    private static void keys(JSONObject source, Set<String> allowed) {
        Iterator<String> it = source.keys();
        while (it.hasNext()) need(allowed.contains(it.next()),
                "Ada isian yang tidak dikenali. Gunakan formulir biasa untuk rincian lain.");
    }

    /**
     * An absent unitIds gives an empty list, which is accepted only when units are not required.
     * At most 50 ids are allowed, and each must be a saved unit of this site with no conflict flag
     * on either the row or its body.
     */
    private static JSONArray selectedUnits(NativeStore store, String site,
            JSONObject source, boolean required) {
        Object raw = source.opt("unitIds");
        need(raw == null || raw instanceof JSONArray,
                "Pilih unit dari daftar lokasi aktif.");
        JSONArray ids = raw == null ? new JSONArray() : (JSONArray) raw;
        need(ids.length() <= 50 && (!required || ids.length() > 0),
                "Pilih satu sampai50unit yang benar-benar ditugaskan.");
        JSONArray choices = NativeWork.unitChoices(store, site);
        need(choices.length() <= 2_000,
                "Daftar unit terlalu besar. Persempit pilihan melalui formulir unit.");
        Map<String, JSONObject> ordinary = new HashMap<>();
        for (int i = 0; i < choices.length(); i += 1) {
            JSONObject row = choices.optJSONObject(i);
            if (row != null && site.equals(row.optString("site"))
                    && row.optString("status").equals("saved")
                    && !row.optBoolean("_conflict")
                    && !row.optJSONObject("body").optBoolean("_conflict")) {
                ordinary.put(row.optString("id"), row);
            }
        }
        JSONArray selected = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < ids.length(); i += 1) {
            String id = ids.optString(i);
            // seen.add returns false for a repeated id, so ["a","a"] fails on the second entry
            // even though "a" is a valid unit.
            need(ordinary.containsKey(id) && seen.add(id),
                    "Unit tidak tersedia, berulang, berbeda lokasi, atau masih berkonflik.");
            selected.put(id);
        }
        return selected;
    }

    /**
     * Builds the read-only snapshot the assistant sees. prepare fingerprints the whole result as
     * sourceHash, and commit rebuilds it for today and compares fingerprints, so any change to
     * units, fuel, maps, plans, forms, tools or facts between the two blocks the save.
     */
    private static JSONObject localRead(NativeFeatureHost host, String date) {
        NativeStore store = host.store();
        String site = host.site();
        JSONArray units = new JSONArray();
        JSONArray fuel = new JSONArray();
        JSONArray maps = new JSONArray();
        JSONArray plans = new JSONArray();
        JSONArray forms = new JSONArray();

        JSONArray allUnits = NativeWork.unitChoices(store, site);
        need(allUnits.length() <= 2_000,
                "Daftar unit terlalu besar untuk dibaca sekaligus.");
        // Units are listed only for job desks that have the unit module. The list stops at
        // MAX_CHOICES and unitsTruncated reports the cut. Conflicted units are kept with
        // conflict=true, and fields() later leaves them out of the choices.
        if (NativeJobAccess.module(host.jobDesk(), "unit")) {
            for (int i = 0; i < allUnits.length() && units.length() < MAX_CHOICES; i += 1) {
                JSONObject row = allUnits.optJSONObject(i);
                JSONObject body = row == null ? null : row.optJSONObject("body");
                if (body == null || !site.equals(row.optString("site"))
                        || !row.optString("status").equals("saved")) continue;
                units.put(obj("id", row.optString("id"), "code", body.optString("code"),
                        "type", body.optString("type"), "revision", row.optInt("revision"),
                        "conflict", row.optBoolean("_conflict")
                                || body.optBoolean("_conflict"),
                        "sourceHash", NativeJson.fingerprint(row)));
            }
        }

        JSONArray allStock = NativeWork.stockChoices(store, site);
        need(allStock.length() <= 2_000,
                "Daftar persediaan terlalu besar untuk dibaca sekaligus.");
        // Only saved stock items of this site with category "BBM" whose unit normalizes to "liter"
        // are read. Unlike units, exceeding MAX_CHOICES fails the read instead of truncating it.
        if (NativeJobAccess.module(host.jobDesk(), "stock")
                || NativeJobAccess.module(host.jobDesk(), "fuel")) {
            for (int i = 0; i < allStock.length(); i += 1) {
                JSONObject row = allStock.optJSONObject(i);
                JSONObject body = row == null ? null : row.optJSONObject("body");
                if (body == null || !site.equals(row.optString("site"))
                        || !row.optString("status").equals("saved")
                        || !body.optString("category").equals("BBM")
                        || !NativeStock.norm(body.optString("unit")).equals("liter")) continue;
                need(fuel.length() < MAX_CHOICES,
                        "Daftar BBM terlalu besar untuk dibaca sekaligus.");
                NativeStock.Ledger ledger = NativeStock.ledger(store, row, date);
                // A conflict hides the balance even when the ledger has one. With no conflict and
                // a null balance, the ledger's issue text is used, or the missing-opening message
                // if that text is blank. With a balance the reason is "".
                boolean inspect = row.optBoolean("_conflict")
                        || body.optBoolean("_conflict");
                boolean unavailable = inspect || ledger.balance() == null;
                String reason = inspect
                        ? "Data BBM masih berbeda dan perlu diperiksa; saldo belum dipastikan."
                        : ledger.balance() == null
                                ? (ledger.issue.isBlank()
                                        ? "Stok awal belum tercatat." : ledger.issue)
                                : "";
                fuel.put(obj("id", row.optString("id"), "name", body.optString("name"),
                        "balanceL", unavailable ? JSONObject.NULL
                                : number(ledger.balance()),
                        "reason", reason,
                        "sourceHash", NativeJson.fingerprint(obj(
                                "stock", row, "entries", ledger.entries, "opening",
                                ledger.opening == null ? JSONObject.NULL
                                        : number(ledger.opening),
                                "incoming", number(ledger.incoming), "issued",
                                number(ledger.issued), "adjustment",
                                number(ledger.adjustment), "issue", ledger.issue))));
            }
        }

        // Maps are read for every job desk. The map list and each map's visible routes fail above
        // MAX_CHOICES. Each route carries its own fingerprint so route edits change the snapshot.
        JSONArray allMaps = NativeMaps.list(store, site);
        need(allMaps.length() <= MAX_CHOICES,
                "Daftar peta terlalu besar untuk dibaca sekaligus.");
        for (int i = 0; i < allMaps.length(); i += 1) {
            JSONObject map = allMaps.optJSONObject(i);
            JSONObject source = map.optJSONObject("source");
            JSONArray ordinary = NativeRouteEdits.visibleRoutes(store, map.optString("id"));
            JSONArray routeChoices = new JSONArray();
            need(ordinary.length() <= MAX_CHOICES,
                    "Daftar jalur terlalu besar untuk dibaca sekaligus.");
            for (int route = 0; route < ordinary.length(); route += 1) {
                JSONObject row = ordinary.optJSONObject(route);
                routeChoices.put(obj("id", row.optString("id"),
                        "label", row.optString("label"),
                        "sourceHash", NativeJson.fingerprint(row)));
            }
            maps.put(obj("id", map.optString("id"), "name", source.optString("fileName"),
                    "sourceId", source.optString("id"), "routes", routeChoices));
        }

        // Plans are read only when the planning menu route is permitted. They stop at MAX_CHOICES
        // without a truncation flag. Otherwise the plans array stays empty.
        if (NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(),
                host.manager(), "planning:menu",
                store, site)) {
            JSONArray allPlans = NativePlanning.planChoices(store, site);
            need(allPlans.length() <= 2_000,
                    "Daftar versi rencana terlalu besar untuk dibaca sekaligus.");
            for (int i = 0; i < allPlans.length() && plans.length() < MAX_CHOICES; i += 1) {
                JSONObject plan = allPlans.optJSONObject(i).optJSONObject("plan");
                plans.put(obj("id", plan.optString("id"), "version",
                        plan.optInt("version"), "label", NativePlanningScreen.planLabel(plan),
                        "startDate", plan.optString("startDate"), "endDate",
                        plan.optString("endDate"), "sourceHash",
                        NativeJson.fingerprint(plan)));
            }
        }

        // Ordinary forms are the job desk's actions at this site, excluding account, backup and
        // project routes and any route the user is not permitted to open.
        NativeJobDesk desk = NativeJobDesk.find(host.jobDesk());
        if (desk != null) {
            for (NativeJobDesk.Action action : desk.atSite(site).actions()) {
                if (action.route().startsWith("account:")
                        || action.route().startsWith("backup:")
                        || action.route().startsWith("project:")
                        || !NativeJobAccess.workRoute(host.jobDesk(),
                                host.authorizationJobDesk(),
                                host.manager(), action.route(), store, site)) continue;
                forms.put(obj("title", action.title(), "route", action.route(),
                        "mode", "ordinary_form"));
            }
        }

        // Availability repeats the route check together with the summary-only and site-active
        // conditions that requireRoute applies to writes. report.pdf is the only read-only tool
        // here.
        JSONArray tools = new JSONArray();
        for (String tool : List.of("planning.draft", "planning.assignment",
                "report.pdf")) {
            boolean write = !tool.equals("report.pdf");
            boolean available = NativeJobAccess.workRoute(host.jobDesk(),
                    host.authorizationJobDesk(),
                    host.manager(), route(tool), store, site)
                    && (!write || (!host.summaryReadOnly()
                            && NativeSites.newWorkAllowed(store, site)));
            tools.put(obj("id", tool, "available", available, "route", route(tool),
                    "mode", write ? "ordinary_writer_after_review"
                            : "private_pdf_after_review"));
        }
        return obj("schema", 1, "site", site, "siteLabel", NativeSites.label(store, site),
                "date", date, "source", "Catatan perangkat dan acuan sah yang sudah tersedia",
                "units", units,
                "unitsTruncated", allUnits.length() > MAX_CHOICES, "fuel", fuel,
                "maps", maps, "plans", plans, "forms", forms, "tools", tools,
                "facts", NativeAssistantFacts.collect(store, site),
                "limitations", new JSONArray(List.of(
                        "Ketersediaan unit bukan kapasitas produksi atau jaminan alat siap.",
                        "Saldo BBM bukan perkiraan kebutuhan atau izin pengeluaran.",
                        "Tidak membaca server atau mengirim data ke pihak lain.")));
    }

    /**
     * The date must be today or earlier. Scope is captured before taking the lock and compared
     * again inside it, before and after the read, so a snapshot is returned only if nothing
     * changed while it was built. Unlike prepare, no route check is made here.
     */
    static JSONObject inspect(NativeFeatureHost host, String date) throws Exception {
        day(date, false);
        JSONObject scope = captureScope(host);
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            requireScope(host, scope);
            JSONObject snapshot = NativeLargeText.snapshot(
                    host.store().getReadableDatabase(), () -> localRead(host, date));
            requireScope(host, scope);
            return NativeJson.copy(snapshot);
        }
    }

    private static JSONObject report(NativeFeatureHost host, String date) throws Exception {
        return NativeDailyReportData.collect(host.store(), host.site(), date);
    }

    /**
     * generatedAt is removed before fingerprinting, so collecting unchanged report data twice
     * gives the same hash. commit relies on this to compare with the hash stored by prepare.
     */
    private static String reportHash(JSONObject data) {
        JSONObject copy = NativeJson.copy(data);
        copy.remove("generatedAt");
        return NativeJson.fingerprint(copy);
    }

    /**
     * prepare calls this with its warnings list, and commit calls it again with a throwaway list
     * to rebuild the body and compare. The body's "date" is today's date, so a commit on a later
     * day rebuilds a different body and that comparison fails.
     */
    private static JSONObject planBody(NativeFeatureHost host, JSONObject args,
            JSONArray warnings) throws Exception {
        keys(args, Set.of("title", "workType", "startDate", "endDate",
                "mapId", "routeId", "manualRouteReviewed", "startM", "endM",
                "unitIds", "notes", "fuelBudgetL", "dailyTargetMode"));
        String start = day(text(args, "startDate", 10, true), true);
        String end = day(text(args, "endDate", 10, true), true);
        // The period counts both ends: start and end on the same day gives 1, and the 1st to the
        // 10th gives 9 + 1 = 10. An end before the start gives 0 or less and fails, as does any
        // span above 364.
        long days = ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) + 1;
        need(days >= 1 && days <= 364, "Periode rencana harus satu sampai364hari.");
        // routeLabel starts as the title and is replaced further down by the chosen route's own
        // label.
        JSONObject body = obj("date", NativeRules.today(), "person", host.person(),
                "jobDesk", host.jobDesk(), "department", host.department(),
                "title", text(args, "title", 160, true),
                "routeLabel", text(args, "title", 160, true),
                "workType", text(args, "workType", 160, true),
                "startDate", start, "endDate", end,
                "notes", text(args, "notes", 2_000, false),
                "photos", new JSONArray(),
                "unitIds", selectedUnits(host.store(), host.site(), args, false));

        String mapId = text(args, "mapId", 160, true);
        String routeId = text(args, "routeId", 160, true);
        // Only a boolean true is accepted. A string "true" or an absent key fails, so the user
        // must confirm a manual route review explicitly.
        need(Boolean.TRUE.equals(args.opt("manualRouteReviewed")),
                "Buat dan periksa jalur secara manual pada peta terlebih dahulu.");
        JSONObject map = NativeMaps.get(host.store(), host.site(), mapId);
        need(map != null, "Peta tidak tersedia di lokasi ini.");
        JSONArray ordinaryRoutes = NativeRouteEdits.visibleRoutes(host.store(), mapId);
        JSONObject route = null;
        // The loop does not stop at the first match, so if two visible routes share an id, the
        // last one is used.
        for (int i = 0; i < ordinaryRoutes.length(); i += 1) {
            if (routeId.equals(ordinaryRoutes.optJSONObject(i).optString("id"))) {
                route = ordinaryRoutes.optJSONObject(i);
            }
        }
        need(route != null, "Jalur tidak tersedia pada peta yang dipilih.");
        // The map file must still exist and its SHA-256 must match the source id recorded as
        // "sha256:" plus the hash. A replaced or edited map file blocks the plan until the map is
        // checked again.
        File sourceFile = NativeMaps.file(host.store().context(), map);
        String sourceId = map.optJSONObject("source").optString("id");
        need(sourceFile.isFile() && sourceId.equals("sha256:" + NativeGeoPdf.sha(sourceFile)),
                "Berkas peta berubah atau tidak ditemukan. Periksa ulang peta dan jalur manual.");
        JSONObject geometry = NativePlanning.routeGeometry(map.optJSONObject("source"), route);
        need(geometry != null
                && NativePlanning.length(geometry.optJSONArray("points")) > 0,
                "Jalur manual belum memiliki geometri yang sah.");
        put(body, "mapId", mapId);
        put(body, "routeId", routeId);
        put(body, "routeLabel", route.optString("label"));
        // Records which map source and which exact route content the user confirmed. A route edit
        // after prepare changes this fingerprint, and commit's rebuilt body then differs.
        put(body, "assistantManualRouteReview", obj("confirmed", true,
                "sourceId", sourceId, "routeHash", NativeJson.fingerprint(route)));

        // With neither bound given, a daily target mode is refused and a warning asks for the
        // bounds. With either bound given, both are required, end must exceed start, and end may
        // be at most 200000.
        if (!args.has("startM") && !args.has("endM")) {
            need(!args.has("dailyTargetMode"), "Lengkapi batas area sebelum membagi target.");
            warnings.put("Lengkapi batas awal dan akhir area pekerjaan.");
        } else {
            need(args.has("startM") && args.has("endM"),
                    "Isi batas awal dan akhir area bersama-sama.");
            BigDecimal first = quantity(args, "startM");
            BigDecimal last = quantity(args, "endM");
            need(last.compareTo(first) > 0 && last.compareTo(new BigDecimal("200000")) <= 0,
                    "Batas area harus bertambah dan maksimal200.000meter.");
            put(body, "startM", number(first));
            put(body, "endM", number(last));
            if (!routeId.isBlank()) {
                JSONArray routes = NativeRouteEdits.visibleRoutes(host.store(), mapId);
                for (int i = 0; i < routes.length(); i += 1) {
                    if (routeId.equals(routes.optJSONObject(i).optString("id"))) {
                        JSONObject savedGeometry = NativePlanning.routeGeometry(
                                map.optJSONObject("source"), routes.optJSONObject(i));
                        // The end bound may exceed the saved route's computed length by at most
                        // 0.03, a small tolerance for rounding.
                        need(last.doubleValue() <= NativePlanning.length(
                                savedGeometry.optJSONArray("points")) + 0.03,
                                "Batas area melewati jalur tersimpan.");
                    }
                }
            }
            // Only blank or "even" is accepted. With "even", the span is passed to
            // NativePlanSchedule.distribute: startM 100 and endM 1100 pass 1000. Blank leaves the
            // targets to the user and adds a warning.
            String dailyTargetMode = text(args, "dailyTargetMode", 20, false);
            need(dailyTargetMode.isBlank() || dailyTargetMode.equals("even"),
                    "Pilih pembagian target melalui tabel rencana.");
            if (dailyTargetMode.equals("even")) {
                NativePlanSchedule.distribute(body, last.subtract(first).doubleValue());
            } else {
                warnings.put("Atur dan periksa target harian, mingguan, serta bulanan.");
            }
        }
        // The fuel budget is optional. It is stored as a normalized number string with a fixed
        // basis text stating that it is the user's own estimate.
        if (args.has("fuelBudgetL")) {
            put(body, "assistantFuelBudgetL", number(quantity(args, "fuelBudgetL")));
            put(body, "assistantFuelBudgetBasis",
                    "Perkiraan yang diisi pengguna; bukan pengeluaran BBM atau kebutuhan terukur.");
        }
        warnings.put("Tandai quarry sumber material dan periksa semua rincian sebelum menetapkan rencana.");
        return body;
    }

    private static JSONObject assignmentBody(NativeFeatureHost host, JSONObject args) {
        keys(args, Set.of("planId", "planVersion", "date", "unitIds", "notes"));
        String planId = text(args, "planId", 160, true);
        Object rawVersion = args.opt("planVersion");
        // planVersion must be a JSON number whose text is a positive integer of up to nine digits.
        // A string "2" or a number 2.0, whose text is "2.0", is rejected.
        need(rawVersion instanceof Number value
                && value.toString().matches("[1-9][0-9]{0,8}"),
                "Pilih versi rencana tersimpan yang sah.");
        int planVersion = ((Number) rawVersion).intValue();
        JSONArray plans = NativePlanning.planChoices(host.store(), host.site());
        JSONObject selected = null;
        // The whole list is scanned so that a second choice with the same id and version fails,
        // instead of silently picking one.
        for (int i = 0; i < plans.length(); i += 1) {
            JSONObject choice = plans.optJSONObject(i);
            JSONObject plan = choice.optJSONObject("plan");
            if (planId.equals(plan.optString("id"))
                    && planVersion == plan.optInt("version")) {
                need(selected == null, "Acuan rencana ganda. Periksa pilihan rencana.");
                selected = choice;
            }
        }
        need(selected != null, "Versi rencana tidak tersedia pada lokasi ini.");
        // The assignment date may be in the future, and at least one unit is required. The chosen
        // plan choice is then passed to NativePlanning.selectPlan together with the body before it
        // is returned.
        JSONObject body = obj("date", day(text(args, "date", 10, true), true),
                "person", host.person(), "jobDesk", host.jobDesk(),
                "department", host.department(),
                "unitIds", selectedUnits(host.store(), host.site(), args, true),
                "notes", text(args, "notes", 2_000, false), "photos", new JSONArray());
        NativePlanning.selectPlan(host.store(), host.site(), body, selected);
        return body;
    }

    private static JSONObject field(String key, String label, String type,
            boolean required, JSONObject args) {
        JSONObject row = obj("key", key, "label", label, "type", type,
                "required", required);
        // A value is attached only when the key is present. An explicit JSON null is therefore
        // kept as JSONObject.NULL, and missing() counts it as empty.
        if (args.has(key)) put(row, "value", args.opt(key));
        return row;
    }

    /**
     * Builds the form description from the snapshot rather than from live data, so its choices
     * match what sourceHash covers. Route choices are listed only for the map whose id equals the
     * request's mapId. Units are required only for the assignment tool, and conflicted units are
     * left out.
     */
    private static JSONArray fields(String tool, JSONObject args, JSONObject snapshot) {
        JSONArray fields = new JSONArray();
        if (tool.equals("planning.draft")) {
            fields.put(field("title", "Nama rencana", "text", true, args));
            fields.put(field("workType", "Jenis pekerjaan", "text", true, args));
            fields.put(field("startDate", "Tanggal mulai", "date", true, args));
            fields.put(field("endDate", "Tanggal selesai", "date", true, args));
            JSONArray maps = new JSONArray();
            JSONArray routes = new JSONArray();
            JSONArray allMaps = snapshot.optJSONArray("maps");
            for (int i = 0; allMaps != null && i < allMaps.length(); i += 1) {
                JSONObject map = allMaps.optJSONObject(i);
                maps.put(obj("id", map.optString("id"), "label", map.optString("name")));
                if (args.optString("mapId").equals(map.optString("id"))) {
                    JSONArray mapRoutes = map.optJSONArray("routes");
                    for (int r = 0; mapRoutes != null && r < mapRoutes.length(); r += 1) {
                        JSONObject route = mapRoutes.optJSONObject(r);
                        routes.put(obj("id", route.optString("id"),
                                "label", route.optString("label")));
                    }
                }
            }
            JSONObject mapField = field("mapId", "Peta pekerjaan", "choice", true, args);
            JSONObject routeField = field("routeId", "Jalur yang sudah dibuat manual",
                    "choice", true, args);
            put(mapField, "choices", maps);
            put(routeField, "choices", routes);
            fields.put(mapField);
            fields.put(routeField);
            fields.put(field("manualRouteReviewed",
                    "Saya sudah memeriksa jalur dan koordinat secara manual",
                    "check", true, args));
        }
        if (tool.equals("planning.assignment")) {
            JSONArray plans = new JSONArray();
            JSONArray allPlans = snapshot.optJSONArray("plans");
            for (int i = 0; i < allPlans.length(); i += 1) {
                JSONObject plan = allPlans.optJSONObject(i);
                plans.put(obj("id", plan.optString("id"),
                        "value", plan.optString("id"), "label", plan.optString("label"),
                        "version", plan.optInt("version")));
            }
            JSONObject planField = field("planId", "Rencana pekerjaan", "choice", true, args);
            put(planField, "choices", plans);
            fields.put(planField);
            fields.put(field("planVersion", "Versi rencana", "integer", true, args));
            fields.put(field("date", "Tanggal tugas", "date", true, args));
        }
        if (tool.equals("report.pdf")) fields.put(field("date", "Tanggal laporan", "date", true, args));
        if (!tool.equals("report.pdf")) {
            JSONArray unitChoices = new JSONArray();
            JSONArray units = snapshot.optJSONArray("units");
            for (int i = 0; i < units.length(); i += 1) {
                JSONObject unit = units.optJSONObject(i);
                if (!unit.optBoolean("conflict")) {
                    unitChoices.put(obj("id", unit.optString("id"), "value", unit.optString("id"),
                            "label", unit.optString("code") + " · " + unit.optString("type")));
                }
            }
            JSONObject unitField = field("unitIds", "Unit yang dipilih", "multi_choice",
                    tool.equals("planning.assignment"), args);
            put(unitField, "choices", unitChoices);
            fields.put(unitField);
        }
        return fields;
    }

    private static JSONArray missing(JSONArray fields) {
        JSONArray missing = new JSONArray();
        for (int i = 0; i < fields.length(); i += 1) {
            JSONObject field = fields.optJSONObject(i);
            Object value = field.opt("value");
            // Because && binds tighter than ||, the last condition applies only to
            // manualRouteReviewed. For that key any value other than boolean true counts as
            // missing, so "yes" leaves it in the list.
            if (field.optBoolean("required") && (value == null
                    || value == JSONObject.NULL
                    || value instanceof String text && text.isBlank()
                    || value instanceof JSONArray array && array.length() == 0
                    || field.optString("key").equals("manualRouteReviewed")
                    && !Boolean.TRUE.equals(value))) {
                missing.put(field.optString("key"));
            }
        }
        return missing;
    }

    /**
     * The request may be incomplete. In that case the prepared record is stored with
     * canCommit=false and the list of missing keys, so the same operation id can be prepared again
     * with more fields filled in.
     */
    static JSONObject prepare(NativeFeatureHost host, String tool, JSONObject request,
            String operation) throws Exception {
        need(supported(tool), "Alat ini belum tersedia. Buka formulir pekerjaan biasa.");
        need(request != null && NativeAccountStorage.accountId(operation),
                "Isian atau identitas langkah belum lengkap.");
        requireRoute(host, route(tool), !tool.equals("report.pdf"));
        JSONObject scope = captureScope(host);
        String namespace = namespace("tools", scope, operation);
        JSONObject prepared;
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            requireScope(host, scope);
            JSONObject existing = NativeAccountSecure.read(host.store().context(), namespace);
            // A record already under this name must belong to the same tool and a matching scope.
            // When it is committing or committed, only the identical request is accepted and the
            // stored prepared object is returned unchanged. A "prepared" record is overwritten
            // only if it has no result and no saved row carries its marker.
            if (existing != null) {
                JSONObject first = existing.optJSONObject("prepared");
                need(first != null && tool.equals(first.optString("tool")),
                        "Identitas langkah sudah dipakai untuk alat lain.");
                requireScope(host, first.optJSONObject("scope"));
                if (!existing.optString("state").equals("prepared")) {
                    need(NativeJson.canonical(request).equals(NativeJson.canonical(
                            first.optJSONObject("args"))),
                            "Langkah sedang disimpan atau telah selesai; jangan ganti isiannya.");
                    return NativeJson.copy(first);
                }
                need(existing.optJSONObject("result") == null && existing(host, first) == null,
                        "Hasil langkah sudah ada; periksa hasil dan jangan buat catatan pengganti.");
            }

            // The snapshot is always read for today, whatever date the request names, because
            // commit rebuilds it for today to compare fingerprints.
            JSONObject snapshot = NativeLargeText.snapshot(host.store().getReadableDatabase(),
                    () -> localRead(host, NativeRules.today()));
            JSONArray fields = fields(tool, request, snapshot);
            JSONArray missing = missing(fields);
            JSONArray warnings = new JSONArray();
            boolean ready = missing.length() == 0;
            // The key holding the step's date: startDate for a plan draft, date for the other two
            // tools.
            String itemFingerprint = tool.equals("planning.draft")
                    ? "startDate" : "date";
            String date = request.optString(itemFingerprint);
            String sourceHash = NativeJson.fingerprint(snapshot);
            String title;
            String summary;
            JSONObject body = null;

            if (!ready) {
                title = tool.equals("report.pdf")
                        ? "Buat PDF laporan harian"
                        : tool.equals("planning.draft")
                                ? "Simpan draf rencana pekerjaan" : "Simpan tugas harian";
                summary = "Lengkapi isian yang masih kosong. Belum ada catatan pekerjaan yang disimpan.";
            } else if (tool.equals("report.pdf")) {
                keys(request, Set.of("date"));
                date = day(text(request, "date", 10, true), false);
                title = "Buat PDF laporan harian";
                JSONObject report = report(host, date);
                sourceHash = reportHash(report);
                summary = "Lokasi " + NativeSites.label(host.store(), host.site())
                        + ", tanggal " + date + ". " + report.optInt("sourceCount")
                        + " sumber tersimpan; " + report.optInt("excludedDraftCount")
                        + " draf tidak dihitung. PDF dibuat untuk diperiksa, belum disimpan ke folder pilihan atau dikirim.";
                warnings = report.optJSONArray("warnings") == null
                        ? new JSONArray() : NativeJson.copy(report).optJSONArray("warnings");
            } else {
                body = tool.equals("planning.draft")
                        ? planBody(host, request, warnings) : assignmentBody(host, request);
                title = tool.equals("planning.draft")
                        ? "Simpan draf rencana pekerjaan"
                        : "Simpan tugas harian";
                summary = (tool.equals("planning.draft")
                        ? body.optString("title") + ": " + body.optString("workType")
                        + ", " + body.optString("startDate") + " sampai "
                        + body.optString("endDate") + ". "
                        + body.optJSONArray("unitIds").length()
                        + " unit dipilih. Ini draf, belum menjadi acuan atau progres."
                        : body.optString("date") + ", "
                        + body.optJSONArray("unitIds").length()
                        + " unit pada versi rencana yang dipilih. Tidak mencatat jam kerja, ritase, atau progres secara otomatis.");
                warnings.put("Belum berarti diterima server; tidak mengirim atau menyinkronkan data.");
            }

            // The marker is added to the body before the body is attached, and reviewHash is
            // computed afterwards. The hash therefore covers the body with its marker, the scope,
            // the args and every displayed field.
            prepared = obj("schema", 1, "tool", tool, "operationId", operation,
                    "scope", scope, "args", NativeJson.copy(request),
                    "sourceHash", sourceHash, "date", date, "title", title,
                    "summary", summary, "missing", missing, "fields", fields,
                    "canCommit", ready, "warnings", warnings);
            if (body != null) {
                put(body, MARKER, obj("operationId", operation, "tool", tool));
                put(prepared, "body", body);
            }
            put(prepared, "reviewHash", reviewHash(prepared));
            need(prepared.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_PREPARED,
                    "Rincian langkah terlalu besar. Gunakan formulir biasa.");
            // Scope is checked again just before the write, so a record is not stored if the
            // account, site or data generation changed while the step was being built.
            requireScope(host, scope);
            NativeAccountSecure.write(host.store().context(), namespace,
                    obj("schema", 1, "state", "prepared", "prepared", prepared));
        }
        return NativeJson.copy(prepared);
    }

    /**
     * Verifies a prepared object handed back by a caller: schema 1, a supported tool, a review
     * hash that still matches its content, a matching scope, and canonical equality with the copy
     * stored under its namespace. It returns the stored record, which also holds the state and any
     * result.
     */
    private static JSONObject receipt(NativeFeatureHost host, JSONObject prepared)
            throws Exception {
        need(prepared != null && prepared.optInt("schema") == 1
                && supported(prepared.optString("tool"))
                && prepared.optString("reviewHash").equals(reviewHash(prepared)),
                "Rincian tinjauan berubah. Susun ulang langkah.");
        requireScope(host, prepared.optJSONObject("scope"));
        JSONObject record = NativeAccountSecure.read(host.store().context(),
                namespace("tools", prepared.optJSONObject("scope"), prepared.optString("operationId")));
        need(record != null && NativeJson.canonical(prepared).equals(
                NativeJson.canonical(record.optJSONObject("prepared"))),
                "Salinan langkah tidak ditemukan atau berbeda.");
        return record;
    }

    /**
     * Returns only the fields meant for display. The scope, args, body and sourceHash stay in
     * storage and are compared again at commit.
     */
    static JSONObject review(NativeFeatureHost host, JSONObject prepared) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            receipt(host, prepared);
            requireRoute(host, route(prepared.optString("tool")),
                    !prepared.optString("tool").equals("report.pdf"));
            return obj("schema", 1, "tool", prepared.optString("tool"),
                    "operationId", prepared.optString("operationId"), "site", host.site(),
                    "date", prepared.optString("date"), "title", prepared.optString("title"),
                    "summary", prepared.optString("summary"),
                    "missing", prepared.optJSONArray("missing"),
                    "fields", prepared.optJSONArray("fields"),
                    "canCommit", prepared.optBoolean("canCommit"),
                    "warnings", prepared.optJSONArray("warnings"),
                    "reviewHash", prepared.optString("reviewHash"));
        }
    }

    /**
     * report.pdf writes no database row, so it has nothing to find. For the other tools, rows of
     * the matching kind are scanned for a marker with this operation id. A second match or a tool
     * mismatch fails rather than picking one.
     */
    private static JSONObject existing(NativeFeatureHost host, JSONObject prepared)
            throws Exception {
        String tool = prepared.optString("tool");
        if (tool.equals("report.pdf")) return null;
        String kind = tool.equals("planning.draft") ? "plan" : "assignment";
        JSONArray rows = NativePlanning.list(host.store(), host.site(), kind);
        need(rows.length() <= MAX_RECORDS,
                "Daftar catatan terlalu besar untuk memeriksa pengulangan aman.");
        JSONObject found = null;
        for (int i = 0; i < rows.length(); i += 1) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject marker = row.optJSONObject("body").optJSONObject(MARKER);
            if (marker != null && prepared.optString("operationId")
                    .equals(marker.optString("operationId"))) {
                need(found == null && tool.equals(marker.optString("tool")),
                        "Ada penanda langkah berulang atau berbeda. Periksa catatan, jangan simpan lagi.");
                found = row;
            }
        }
        return found;
    }

    /**
     * Every key of the prepared body must have a canonically equal value in the saved body. The
     * saved body may hold extra keys, for example ones added while saving, and still match.
     */
    private static boolean containsPreparedBody(JSONObject saved, JSONObject prepared) {
        JSONObject actual = saved.optJSONObject("body");
        JSONObject expected = prepared.optJSONObject("body");
        if (actual == null || expected == null) return false;
        Iterator<String> keys = expected.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!NativeJson.canonical(expected.opt(key))
                    .equals(NativeJson.canonical(actual.opt(key)))) return false;
        }
        return true;
    }

    /**
     * rowHash fingerprints the saved row, so a later retry can report changedAfterSave when the
     * row was edited after this commit. Drafts open in the edit route, assignments in the detail
     * route.
     */
    private static JSONObject result(JSONObject prepared, JSONObject saved) {
        boolean draft = prepared.optString("tool").equals("planning.draft");
        return obj("status", draft ? "draft_saved" : "saved",
                "tool", prepared.optString("tool"),
                "operationId", prepared.optString("operationId"),
                "site", saved.optString("site"), "date", prepared.optString("date"),
                "recordId", saved.optString("id"),
                "route", (draft ? "planning:edit:" : "planning:detail:")
                        + saved.optString("id"),
                "revision", saved.optInt("revision"),
                "currentStatus", saved.optString("status"),
                "rowHash", NativeJson.fingerprint(saved),
                "localOnly", true, "noUpload", true);
    }

    static JSONObject commit(NativeFeatureHost host, JSONObject prepared,
            String approvedReviewHash) throws Exception {
        // The caller's approved hash must equal the prepared object's own reviewHash, which ties
        // approval to the exact content that was reviewed. An incomplete step (canCommit false)
        // cannot be committed.
        need(prepared != null && prepared.optBoolean("canCommit")
                && approvedReviewHash != null
                && approvedReviewHash.equals(prepared.optString("reviewHash")),
                "Lengkapi, periksa, dan setujui rincian langkah sebelum disimpan.");
        String tool = prepared.optString("tool");
        requireRoute(host, route(tool), !tool.equals("report.pdf"));
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject record = receipt(host, prepared);
            String namespace = namespace("tools", prepared.optJSONObject("scope"),
                    prepared.optString("operationId"));
            if (tool.equals("report.pdf")) {
                // A repeated commit of a finished PDF returns the stored result with
                // idempotent=true. It first calls artifact(), which throws if the file is gone or
                // no longer matches its recorded size and hash.
                if (record.optString("state").equals("committed")) {
                    artifact(host, prepared.optString("operationId"));
                    JSONObject result = NativeJson.copy(record.optJSONObject("result"));
                    put(result, "idempotent", true);
                    return result;
                }
                JSONObject report = report(host, prepared.optString("date"));
                // A changed report gives Changed only while the record is still prepared without a
                // result. Any other state gets a plain IllegalStateException so the earlier result
                // is examined first.
                if (!reportHash(report).equals(prepared.optString("sourceHash")))
                    throw record.optString("state").equals("prepared")
                            && record.optJSONObject("result") == null
                            ? new Changed(prepared.optString("operationId"),
                            "Sumber laporan berubah. Susun dan periksa ulang PDF sebelum melanjutkan.")
                            : new IllegalStateException("Hasil langkah perlu diperiksa sebelum menyusun ulang laporan.");
                requireScope(host, prepared.optJSONObject("scope"));
                File pdf = null;
                try {
                    // For a PDF the state moves from prepared straight to committed. If anything
                    // throws after the file exists, the file is deleted, but only when its
                    // canonical parent is the cache's daily-reports folder, and the error is
                    // rethrown.
                    pdf = NativeDailyReportPdf.write(host.store().context(), report);
                    requireScope(host, prepared.optJSONObject("scope"));
                    JSONObject result = obj("status", "pdf_ready", "tool", tool,
                            "operationId", prepared.optString("operationId"),
                            "site", host.site(), "date", prepared.optString("date"),
                            "artifactId", prepared.optString("operationId"),
                            "fileName", pdf.getName(), "sha256", NativeGeoPdf.sha(pdf),
                            "bytes", pdf.length(), "localOnly", true,
                            "noUpload", true, "requiresPdfReviewBeforeSaveOrShare", true);
                    put(record, "state", "committed");
                    put(record, "result", result);
                    NativeAccountSecure.write(host.store().context(), namespace, record);
                    return NativeJson.copy(result);
                } catch (Exception error) {
                    if (pdf != null && pdf.getParentFile().getCanonicalFile()
                            .equals(new File(host.store().context().getCacheDir(),
                                    "daily-reports").getCanonicalFile())) {
                        Files.deleteIfExists(pdf.toPath());
                    }
                    throw error;
                }
            }

            // setTransactionSuccessful is reached only on the two return paths. Any check that
            // throws reaches endTransaction without it, so the plan or assignment save made inside
            // this transaction is rolled back.
            SQLiteDatabase db = host.store().getWritableDatabase();
            db.beginTransaction();
            try {
                requireScope(host, prepared.optJSONObject("scope"));
                // A row already carrying this operation's marker means an earlier attempt saved
                // it. With no stored result, for example when the attempt stopped after saving
                // while the state was committing, the row must contain the prepared body. With a
                // stored result, its record id must match.
                JSONObject existing = existing(host, prepared);
                if (existing != null) {
                    JSONObject previousResult = record.optJSONObject("result");
                    need(previousResult == null ? containsPreparedBody(existing, prepared)
                                    : previousResult.optString("recordId")
                                    .equals(existing.optString("id")),
                            "Catatan hasil berbeda dari bukti langkah.");
                    JSONObject recovered = result(prepared, existing);
                    put(recovered, "idempotent", true);
                    put(recovered, "changedAfterSave", previousResult != null
                            && !previousResult.optString("rowHash")
                            .equals(NativeJson.fingerprint(existing)));
                    put(record, "state", "committed");
                    put(record, "result", recovered);
                    NativeAccountSecure.write(host.store().context(), namespace, record);
                    db.setTransactionSuccessful();
                    return recovered;
                }
                // A committed record whose row can no longer be found is refused rather than saved
                // again, so a deleted record is not silently recreated.
                need(!record.optString("state").equals("committed"),
                        "Catatan hasil tidak ditemukan lagi. Jangan membuat pengganti otomatis.");
                // The snapshot is rebuilt for today and its fingerprint compared with the one
                // stored at prepare time. A difference stops the save before anything is written.
                if (!prepared.optString("sourceHash").equals(
                        NativeJson.fingerprint(localRead(host, NativeRules.today()))))
                    throw record.optString("state").equals("prepared")
                            && record.optJSONObject("result") == null
                            ? new Changed(prepared.optString("operationId"),
                            "Data unit, BBM, peta, atau rencana berubah. Periksa ulang usulan sebelum disimpan.")
                            : new IllegalStateException("Langkah sebelumnya perlu diperiksa sebelum membuat usulan baru.");
                requireScope(host, prepared.optJSONObject("scope"));
                // The plan body is rebuilt from the stored args and compared with the reviewed
                // body without its marker, which also repeats the map file and route checks. While
                // the record is still prepared, any failure here, including the mismatch itself,
                // becomes Changed.
                if (tool.equals("planning.draft")) {
                    try {
                        JSONObject current = planBody(host, prepared.optJSONObject("args"),
                                new JSONArray());
                        JSONObject expected = NativeJson.copy(prepared.optJSONObject("body"));
                        expected.remove(MARKER);
                        need(NativeJson.canonical(current).equals(NativeJson.canonical(expected)),
                                "Isi atau jalur rencana berubah sejak tinjauan.");
                    } catch (Exception error) {
                        if (record.optString("state").equals("prepared"))
                            throw new Changed(prepared.optString("operationId"),
                                    "Peta atau jalur manual berubah. Periksa kembali sebelum menyimpan rencana.");
                        throw error;
                    }
                }
                JSONObject body = NativeJson.copy(prepared.optJSONObject("body"));
                String kind = tool.equals("planning.draft") ? "plan" : "assignment";
                // Writing "committing" before the save means a later retry knows a save may have
                // happened. prepare then refuses changed args, and commit looks for the marker row
                // instead of saving twice.
                put(record, "state", "committing");
                NativeAccountSecure.write(host.store().context(), namespace, record);
                String id = NativePlanning.save(host.store(), host.site(), kind, "", 0, body,
                        tool.equals("planning.draft"), "", 0);
                // The result is built from the row read back after saving, so its revision, status
                // and rowHash describe what was actually stored.
                JSONObject result = result(prepared, NativePlanning.get(host.store(), host.site(), id));
                put(result, "idempotent", false);
                requireScope(host, prepared.optJSONObject("scope"));
                put(record, "state", "committed");
                put(record, "result", result);
                NativeAccountSecure.write(host.store().context(), namespace, record);
                db.setTransactionSuccessful();
                return result;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * The scope is captured fresh and used to rebuild the namespace, so only the current account,
     * site and generation can reach a PDF. The record must be committed, must pass receipt(), and
     * must belong to report.pdf.
     */
    static File artifact(NativeFeatureHost host, String operationId) throws Exception {
        JSONObject scope = captureScope(host);
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject record = NativeAccountSecure.read(host.store().context(),
                    namespace("tools", scope, operationId));
            need(record != null && record.optString("state").equals("committed"),
                    "PDF belum selesai dibuat.");
            JSONObject prepared = record.optJSONObject("prepared");
            receipt(host, prepared);
            need(prepared.optString("tool").equals("report.pdf"), "Langkah ini bukan hasil PDF.");
            JSONObject result = record.optJSONObject("result");
            String name = result.optString("fileName");
            // The file name must be 36 lowercase hex or dash characters followed by ".pdf". Names
            // with path separators or dots elsewhere cannot get through.
            need(name.matches("[a-f0-9-]{36}\\.pdf"), "Nama hasil PDF belum sah.");
            File root = host.store().context().getCacheDir().getCanonicalFile();
            File dir = new File(root, "daily-reports").getCanonicalFile();
            // The daily-reports folder may not be a symbolic link and must sit directly under the
            // canonical cache root. The file itself may not be a link, must resolve into that
            // folder, and must match the recorded size and SHA-256.
            need(!Files.isSymbolicLink(new File(root, "daily-reports").toPath())
                    && dir.getParentFile().equals(root),
                    "Folder hasil PDF tidak lagi berada pada penyimpanan akun ini.");
            File file = new File(dir, name);
            need(!Files.isSymbolicLink(file.toPath())
                    && file.getCanonicalFile().getParentFile().equals(dir) && file.isFile()
                    && file.length() == result.optLong("bytes")
                    && NativeGeoPdf.sha(file).equals(result.optString("sha256")),
                    "PDF tidak ditemukan atau berubah. Buat ulang dari sumber yang tersedia.");
            requireScope(host, scope);
            return file;
        }
    }
}
