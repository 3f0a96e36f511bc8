/*
 * Decides whether a chat message should lead to switching the user to another work site and job
 * desk, and returns a NativeAssistantWorkIntent.Result describing that choice. resolve gets a step
 * plan from NativeAssistantGoal analysis of free text. resolveCanonical parses a given command
 * with NativeAssistantAgentPlan and accepts only one step. Both first reject help, declined or
 * ambiguous messages, hosts that cannot choose a context, and blank requests, then resolve an
 * active target site before handing the steps to propose. propose maps each step to candidate
 * desks through jobs and to routes through routes, intersects the desks, and picks the first desk
 * that passes the role, route and source checks. Everything is static and keeps no state between
 * calls.
 */
package id.co.cynolin.admin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a chat message into a proposed site and job desk. Every exit returns a Result built by
 * none, clarify or the direct proposals in propose.
 */
final class NativeAssistantJobIntent {
    /**
     * The private constructor keeps this a static-only helper.
     */
    private NativeAssistantJobIntent() {
    }


    /**
     * Every flag is false and every string is empty except the message text, which callers can use
     * to leave the work context unchanged.
     */
    private static NativeAssistantWorkIntent.Result none(String text) {
        return new NativeAssistantWorkIntent.Result(false, false, "", "", "", text, false, false, "");
    }


    /**
     * Carries no site or desk. goal goes into the same position where propose puts its multi-step
     * flag.
     */
    private static NativeAssistantWorkIntent.Result clarify(
            String text,
            boolean goal,
            String guidance
    ) {
        return new NativeAssistantWorkIntent.Result(
                true, true, "", "", "", text, false, goal, guidance
        );
    }


    /**
     * Null means this step cannot be placed, and propose then returns none for the whole plan. An
     * empty list means the step accepts any desk. List order is the preference order.
     */
    private static List<String> jobs(JSONObject intent, String site) {
        // optString returns "" for a missing key, so a step without a topic falls to the default
        // case and yields null.
        String topic = intent.optString("topic");
        String tool = intent.optString("tool");
        JSONObject arguments = intent.optJSONObject("args");
        // A step whose tool is in one of these families can never be placed on a desk, whatever
        // its topic.
        if (tool.startsWith("attendance.") || tool.startsWith("office.") ||
                tool.startsWith("sites.") || tool.startsWith("context.") ||
                tool.startsWith("project.") || tool.equals("record.working.discard")) {
            return null;
        }


        return switch (topic) {
            // A report step fits any desk, so it does not narrow the intersection in propose.
            case "report" -> List.of();
            // At this one site warehouse comes before delivery. Elsewhere delivery comes first.
            case "do" -> site.equals("GUDANG KANTOR (KARANGAN)") ?
                    List.of("warehouse", "delivery") : List.of("delivery", "warehouse");
            case "operation" -> List.of("operator", "driver", "fleet");
            // Parsed as ((args kind is movement) || (intent kind is workflow)) ? warehouse : all
            // four desks.
            case "fuel" -> arguments != null &&
                    arguments.optString("kind").equals("movement") ||
                    intent.optString("kind").equals("workflow") ?
                    List.of("warehouse") : List.of("operator", "driver", "fleet", "warehouse");
            // Retase is tied to the driver desk alone, so in a plan that combines it with another
            // topic only driver can remain.
            case "retase" -> List.of("driver");
            case "material", "stock", "spare", "materialStock" -> List.of("warehouse");
            case "unit", "profile" -> List.of("fleet");
            case "maintenance" -> List.of("mechanic", "operator", "driver", "fleet");
            case "job", "progress", "plan", "support" -> List.of("pic");
            case "qc", "opname" -> List.of("qc");
            case "assignment" -> List.of("pic", "fleet");
            // These topics work from any desk, just like report.
            case "attendance", "constraint", "map", "diagnostics", "note" -> List.of();
            // An unknown topic, including an empty one, makes the whole plan fail to place.
            default -> null;
        };
    }


    /**
     * Null marks a step with no route or with a route under an excluded prefix, and propose then
     * gives up. The primary route is always first in the list.
     */
    private static List<String> routes(JSONObject intent) {
        // For example, an inspect step on fuel with route R, whose instruction
        // NativeAssistantFuelFacts.stockRequest accepts, gives [R, "list:stock"].
        ArrayList<String> routes = new ArrayList<>();
        String primary = intent.optString("route");
        if (primary.isBlank()) {
            return null;
        }
        routes.add(primary);
        // The primary route is added before this check, but a match here still discards the whole
        // list.
        if (primary.startsWith("account:") || primary.startsWith("backup:") ||
                primary.startsWith("office:") || primary.startsWith("sites:") ||
                primary.startsWith("project:") || primary.startsWith("work:")) {
            return null;
        }
        // A fuel workflow also needs the stock list and the movement editor, so both are checked
        // for access.
        if (intent.optString("kind").equals("workflow") &&
                intent.optString("topic").equals("fuel")) {
            routes.add("list:stock");
            routes.add("edit:movement");
        }
        if (intent.optString("kind").equals("inspect") &&
                intent.optString("topic").equals("fuel") &&
                NativeAssistantFuelFacts.stockRequest(intent.optString("instruction"))) {
            routes.add("list:stock");
        }
        JSONObject arguments = intent.optJSONObject("args");
        if (arguments != null && intent.optString("tool").equals("record.edit") &&
                !arguments.optString("recordId").isBlank()) {
            // For example, args kind "fuel" with recordId "R7" adds "edit:fuel:R7".
            routes.add("edit:" + arguments.optString("kind") + ":" +
                    arguments.optString("recordId"));
        }
        return routes;
    }


    /**
     * The role check runs first. An empty route list passes once the role is allowed.
     */
    private static boolean allowed(
            NativeFeatureHost host,
            String site,
            String desk,
            List<String> routes
    ) {
        // Both checks use the account's authorization desk and manager flag from the host, not the
        // desk currently chosen.
        if (!NativeWorkContext.roleAllowed(desk, host.authorizationJobDesk(), host.manager())) {
            return false;
        }
        for (String route : routes) {
            // The routes come from every step in the plan, so one step's route that this desk
            // cannot open rejects the desk for the whole plan.
            if (!NativeJobAccess.workRoute(
                    desk, host.authorizationJobDesk(), host.manager(), route,
                    host.store(), site
            )) {
                return false;
            }
        }
        return true;
    }


    /**
     * Every step must have its source available for this site and desk. One miss rejects the desk.
     */
    private static boolean sourceAvailable(
            NativeFeatureHost host,
            String site,
            String desk,
            JSONArray steps
    ) {
        for (int index = 0; index < steps.length(); index++) {
            // propose has already returned none for any non-object step, so every object passed
            // here is a step that was seen there.
            if (!NativeAssistantPlanningCatalog.sourceAvailable97(
                    host, site, desk, steps.optJSONObject(index)
            )) {
                return false;
            }
        }
        return true;
    }


    /**
     * Picks a desk that every step can share. A step with an empty desk list does not narrow the
     * choice. The LinkedHashSet keeps the first such step's order, and that order sets preference.
     * For example, a fuel step gives operator, driver, fleet, warehouse and a retase step gives
     * driver, so only driver is left.
     */
    private static NativeAssistantWorkIntent.Result propose(
            NativeFeatureHost host,
            String originalMessage,
            String request,
            String site,
            JSONArray steps
    ) {
        // The routes from all steps are pooled, and each candidate desk must pass all of them.
        ArrayList<String> routes = new ArrayList<>();
        LinkedHashSet<String> possibleDesks = null;
        for (int index = 0; index < steps.length(); index++) {
            JSONObject step = steps.optJSONObject(index);
            // A null or clarify step anywhere in the plan gives none for the whole plan, not a
            // clarification.
            if (step == null || step.optString("kind").equals("clarify")) {
                return none(originalMessage);
            }
            List<String> desks = jobs(step, site);
            List<String> stepRoutes = routes(step);
            if (desks == null || stepRoutes == null) {
                return none(originalMessage);
            }
            routes.addAll(stepRoutes);
            if (!desks.isEmpty()) {
                if (possibleDesks == null) {
                    possibleDesks = new LinkedHashSet<>(desks);
                } else {
                    // For example, a "do" step at a site other than the one named in jobs gives
                    // delivery, warehouse, and a fuel movement step gives warehouse, so warehouse
                    // is left.
                    possibleDesks.retainAll(desks);
                }
            }
        }
        // Null means no step named a desk at all (every list was empty), so there is nothing to
        // propose.
        if (possibleDesks == null) {
            return none(originalMessage);
        }
        String currentDesk = host.jobDesk();
        // This flag goes into every proposal and clarification below.
        boolean multiStep = steps.length() > 1;
        // The current desk is tested before the intersection and may be kept even if it is not in
        // possibleDesks. If it fits and the site is already the host's site, there is nothing to
        // switch.
        if (allowed(host, site, currentDesk, routes) &&
                sourceAvailable(host, site, currentDesk, steps)) {
            if (site.equals(host.site())) {
                return none(originalMessage);
            }
            return new NativeAssistantWorkIntent.Result(
                    true, false, site, currentDesk, request, originalMessage,
                    false, multiStep,
                    "Saya gunakan lokasi kerja yang disebutkan dan mempertahankan tugas yang sudah sesuai."
            );
        }
        // An empty set after retainAll means the steps need different desks, so no one desk can be
        // proposed.
        if (possibleDesks.isEmpty()) {
            return clarify(
                    originalMessage, multiStep,
                    "Rangkaian ini mencakup tugas yang berbeda. Pisahkan pekerjaannya agar tiap catatan memakai menu dan sumber yang tepat."
            );
        }
        // The desks are tried in the preference order kept by the LinkedHashSet, and the first
        // desk that passes both checks wins.
        for (String desk : possibleDesks) {
            if (allowed(host, site, desk, routes) &&
                    sourceAvailable(host, site, desk, steps)) {
                return new NativeAssistantWorkIntent.Result(
                        true, false, site, desk, request, originalMessage,
                        false, multiStep,
                        "Saya buka tugas " + NativeJobDesk.displayLabel(desk) +
                                " pada lokasi kerja yang disebutkan. Isian tetap diperiksa sebelum disimpan."
                );
            }
        }
        // Every shared desk failed the access or source check. The guidance says the desk choice
        // was left unchanged.
        return clarify(
                originalMessage, multiStep,
                "Tugas ini belum tersedia pada lokasi sumber dan hak akun sekarang. Periksa lokasi serta pekerjaan yang sesuai; pilihan tugas belum diubah."
        );
    }


    /**
     * Any failure gives none rather than an exception, and a null message is treated as "".
     */
    static NativeAssistantWorkIntent.Result resolve(
            NativeFeatureHost host,
            String originalMessage
    ) {
        // From here on every result carries the non-null message.
        String message = originalMessage == null ? "" : originalMessage;
        if (host == null || message.isBlank()) {
            return none(message);
        }
        try {
            // Caps the message at 2,000. A failure is caught below and returns none.
            NativeAssistantAgentPlan.safeText(message, 2_000);
            // Help, declined and ambiguous messages, hosts that cannot choose a work context, and
            // hosts without a store all give none, so no switch is offered.
            if (NativeAssistantLanguage.help(message) ||
                    NativeAssistantLanguage.declined(message) ||
                    NativeAssistantLanguage.ambiguity(message) != null ||
                    !host.canChooseWorkContext() || host.store() == null) {
                return none(message);
            }
            // The positive request text, not the raw message, drives site resolution and goal
            // analysis.
            String request = NativeAssistantLanguage.positiveText(message);
            if (request.isBlank()) {
                return none(message);
            }
            // The host's current site is passed in as context for resolving the site named in the
            // request.
            NativeAssistantSourceSite.Result site =
                    NativeAssistantSourceSite.resolve(host.store(), host.site(), request);
            // An inactive site is treated like an ambiguous one. The default guidance is used only
            // when the resolver gave none.
            if (site.ambiguous() || !NativeSites.active(host.store(), site.targetSite())) {
                return clarify(
                        message, false,
                        site.ambiguous() ? site.guidance() :
                                site.guidance().isBlank() ?
                                        "Pilih satu lokasi kerja aktif sebelum melanjutkan." :
                                        site.guidance()
                );
            }
            String targetSite = site.targetSite();
            NativeAssistantGoal.Decision goal =
                    NativeAssistantGoal.analyze(
                            request, LocalDate.parse(NativeRules.today()), targetSite
                    );
            if (goal.needsClarification()) {
                // goal is true here, unlike the site clarification above, where it is false.
                return clarify(message, true, goal.message());
            }
            JSONObject plan = goal.plan();
            if (plan != null) {
                JSONArray steps = plan.optJSONArray("steps");
                // An absent or empty step list gives none, not clarify.
                if (steps != null && steps.length() != 0) {
                    return propose(host, message, request, targetSite, steps);
                }
            }
            return none(message);
        } catch (RuntimeException ignored) {
            // Failures in any helper, including the JSON calls, come back as none, so callers
            // never need to catch.
            return none(message);
        }
    }


    /**
     * Same flow as resolve, but the plan comes in as a command instead of from goal analysis.
     */
    static NativeAssistantWorkIntent.Result resolveCanonical(
            NativeFeatureHost host,
            String originalMessage,
            String canonicalCommand
    ) {
        String message = originalMessage == null ? "" : originalMessage;
        if (host == null || message.isBlank() ||
                canonicalCommand == null || canonicalCommand.isBlank()) {
            // A missing command is treated like a blank message: none, with no clarification.
            return none(message);
        }
        try {
            NativeAssistantAgentPlan.safeText(message, 2_000);
            // The command has its own limit of 160, as online commands are capped.
            NativeAssistantAgentPlan.safeText(canonicalCommand, 160);
            if (NativeAssistantLanguage.help(message) ||
                    NativeAssistantLanguage.declined(message) ||
                    NativeAssistantLanguage.ambiguity(message) != null ||
                    !host.canChooseWorkContext() || host.store() == null) {
                return none(message);
            }
            String request = NativeAssistantLanguage.positiveText(message);
            if (request.isBlank()) {
                return none(message);
            }
            // Separators or chained action verbs mean the message asks for several steps.
            if (Pattern.compile("(?iu)(?:;|\\n|\\b(?:lalu|kemudian|selanjutnya|terus|trus|habis itu|abis itu|setelah itu)\\b|\\bdan\\s+(?=(?:(?:tolong|bantu|mohon)\\s+)?(?:buat(?:kan)?|bikin(?:kan)?|catat(?:kan)?|buka|periksa|cek|tampilkan|lihat|siapkan|daftarkan|mendaftarkan|tambah(?:kan)?|menambahkan|isi|laporkan|ubah|edit|hapus|kirim(?:kan)?|nyalakan|matikan|pindah(?:kan)?|gambar(?:kan)?|digitasi(?:kan)?|tandai|tentukan|atur|kosongkan|simpan|cetak|ekspor|export|pulihkan|batalkan|hentikan|setujui|tolak)\\b))")
                    .matcher(request).find()) {
                // For example, "buat laporan lalu cek stok" matches on "lalu", and "isi dan kirim"
                // matches because "dan" is followed by the verb "kirim". "solar dan oli" does not
                // match, because "dan" counts only before an action verb, optionally after tolong,
                // bantu or mohon.
                return clarify(
                        message, true,
                        "Pesan mencakup beberapa langkah. Sebutkan pekerjaan satu per satu agar tidak ada bagian yang terlewat."
                );
            }
            // Paths, quarry points and coordinates are only entered by hand on the map, so no
            // context switch is offered.
            if (NativeAssistantGoal.manualGeometryRequested(request)) {
                // This check runs before site resolution, so such requests get this guidance even
                // when the named site would be ambiguous.
                return clarify(
                        message, false,
                        "Jalur, titik quarry dan koordinat harus diisi manual pada peta; saya belum mengganti lokasi atau tugas."
                );
            }
            NativeAssistantSourceSite.Result site =
                    NativeAssistantSourceSite.resolve(
                            host.store(), host.site(), request
                    );
            if (site.ambiguous() ||
                    !NativeSites.active(host.store(), site.targetSite())) {
                // Unlike resolve, an inactive site always gets the fixed guidance, not the
                // resolver's.
                return clarify(
                        message, false,
                        site.ambiguous() ? site.guidance() :
                                "Pilih satu lokasi kerja aktif sebelum melanjutkan."
                );
            }
            String targetSite = site.targetSite();
            // The command is parsed with today's date from NativeRules, in the same ISO form used
            // by resolve.
            JSONObject plan = NativeAssistantAgentPlan.parse(
                    canonicalCommand,
                    LocalDate.parse(NativeRules.today())
            );
            // A command that does not parse gives none rather than a clarification.
            if (plan == null) return none(message);
            // Any RuntimeException raised by the validation is caught below and returns none.
            NativeAssistantAgentSession.validatePlan(plan);
            JSONArray steps = plan.optJSONArray("steps");
            // Only a single, non-clarify step is accepted here.
            if (steps == null || steps.length() != 1 ||
                    steps.optJSONObject(0).optString("kind")
                            .equals("clarify")) {
                return clarify(
                        message, true,
                        "Maksud pekerjaan belum menjadi satu tugas yang jelas. Perjelas dahulu sebelum saya membuka halaman."
                );
            }
            // A read-only summary host may only inspect. Any other step kind gets none.
            if (host.summaryReadOnly() && !steps.optJSONObject(0).optString("kind")
                    .equals("inspect")) {
                return none(message);
            }
            steps = NativeSupply.array(steps);
            // The single step carries the user's own request text.
            NativeJson.put(steps.optJSONObject(0), "instruction", request);
            // Here the command, not the positive request text, is passed as the request field of
            // the Result.
            return propose(
                    host, message, canonicalCommand, targetSite, steps
            );
        } catch (RuntimeException ignored) {
            // As in resolve, any failure becomes none with the original message.
            return none(message);
        }
    }


}
