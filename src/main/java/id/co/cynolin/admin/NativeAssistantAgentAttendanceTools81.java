/*
 * Prepares, reviews and commits assistant-driven attendance changes for one site: creating or
 * editing shifts, correcting entry notes or clock times, and queueing a PIC decision. prepare
 * validates the arguments, projects them onto the stored record as form fields plus missing,
 * blocking and warning lists, and stores the prepared step with its private projection under a
 * namespace built from scope and operation id. review and commit re-read that stored receipt and
 * require it to equal the prepared object. commit re-projects the source, compares hash and body,
 * runs the attendance write inside a database transaction and proves the result by row and outbox
 * entry. The stored state moves from prepared to committing to committed, and each step runs under
 * the site's lease lock.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantAgentAttendanceTools81 {
	/**
	 * The five tool names this family accepts; checkedArgs and receipt reject any other, and the
	 * helpers below branch on these exact strings, so a new tool needs its own case in route,
	 * title, checkedArgs, project and commit.
	 */
	private static final Set<String> TOOLS = Set.of("attendance.shift", "attendance.shift_edit", "attendance.correct_notes", "attendance.correct_time", "attendance.decision");
	/**
	 * Family prefix passed to NativeAssistantAgentTools.namespace, giving attendance receipts and
	 * stable ids their own key space per scope and operation id.
	 */
	private static final String FAMILY = "attendance";

	private NativeAssistantAgentAttendanceTools81() {}

	private static JSONObject obj(Object... values) { return NativeSupply.obj(values); }
	private static void put(JSONObject object, String key, Object value) { NativeJson.put(object, key, value); }
	/**
	 * Throws IllegalStateException with the user-facing message; inside project's validation block
	 * these become blocking messages, elsewhere they abort the step.
	 */
	private static void need(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}

	static boolean supported(String tool) { return TOOLS.contains(tool); }
	/**
	 * Both shift tools work on rows of kind "shift"; every other tool works on rows of kind
	 * "entry".
	 */
	private static boolean shift(String tool) { return tool.equals("attendance.shift") || tool.equals("attendance.shift_edit"); }
	private static boolean create(String tool) { return tool.equals("attendance.shift"); }
	private static boolean decision(String tool) { return tool.equals("attendance.decision"); }
	// QA builds carry an application id ending in ".qa" plus one letter.
	private static boolean qa() { return BuildConfig.APPLICATION_ID.matches(".*\\.qa[a-z]"); }

	/**
	 * Route the host must allow before a step runs, e.g. correct_time with id "r1" gives
	 * "attendance:correct:r1" and a blank id drops the suffix; decisions always use the review
	 * route with no id.
	 */
	private static String route(String tool, String id) {
		if (shift(tool)) return "attendance:shift-edit" + (id.isBlank() ? "" : ":" + id);
		if (decision(tool)) return "attendance:review";
		return "attendance:correct" + (id.isBlank() ? "" : ":" + id);
	}

	/**
	 * True when the host's job desk and manager flag pass the attendance screen's manage rule;
	 * shift and decision tools require it.
	 */
	private static boolean manage(NativeFeatureHost host) {
		return NativeAttendanceScreen.manageAttendance(host.authorizationJobDesk(), host.manager());
	}

	/**
	 * Ownership test for correction rows: the row body's workerCode must equal the trimmed host
	 * code ignoring case, and a blank host code owns nothing.
	 */
	private static boolean own(NativeFeatureHost host, JSONObject row) {
		return row != null && !host.workerCode().isBlank()
				&& row.optJSONObject("body").optString("workerCode").equalsIgnoreCase(host.workerCode().trim());
	}

	/**
	 * Checks who may run the tool against an optional source row. A signed-in account is always
	 * needed; a non-manager must also have a stored verified profile whose worker code, worker id,
	 * assignment and project equal the host's current values. Shift and decision tools then need
	 * manage rights, while corrections need manager status or ownership of the row; with no row, a
	 * correction gets no ownership check.
	 */
	private static void authority(NativeFeatureHost host, String tool, JSONObject row) throws Exception {
		need(!host.accountId().isBlank(), "Masuk dengan akun yang disahkan terlebih dahulu.");
		if (!host.manager()) {
			JSONObject verified = NativeAccountSecure.read(NativeAccountStorage.base(host.store().context()), "verified-profile");
			need(verified != null, "Profil akun belum tersedia.");
			NativeAccountPolicy.Identity identity = NativeAccountPolicy.inspect(verified.optJSONObject("account"),
					verified.optJSONObject("actor"), verified.optJSONObject("envelope"));
			need(identity.workerCode().equals(host.workerCode()) && identity.workerId().equals(host.workerId())
					&& identity.assignmentId().equals(host.assignmentId()) && identity.projectId().equals(host.projectId()),
					"Identitas atau penempatan pekerja berubah. Periksa profil akun yang aktif.");
		}
		if (shift(tool) || decision(tool)) need(manage(host), "Langkah ini memerlukan PIC, Admin, atau pengelola yang terdaftar.");
		else if (row != null) need(host.manager() || own(host, row),
				"Koreksi hanya untuk catatan absensi sendiri atau pengelola perusahaan.");
	}

	/**
	 * Whitelists and normalises raw arguments into a new object. Input over 16,000 UTF-8 bytes is
	 * refused and each key must be in the tool's allowed set. overnight becomes a Boolean from
	 * true/false or the strings "true"/"false"; every other value must be text, or a number for
	 * breakMinutes, and is stored trimmed as text, so breakMinutes 30 becomes "30". A JSON null
	 * fails the type check.
	 */
	static JSONObject checkedArgs(String tool, JSONObject source) {
		need(supported(tool) && source != null && source.toString().getBytes(StandardCharsets.UTF_8).length <= 16_000,
				"Rincian absensi belum sah atau terlalu besar.");
		// Allowed keys per tool; the last branch serves attendance.decision because supported()
		// has already excluded every other name.
		Set<String> allowed = create(tool) ? Set.of("workDate", "workerChoice", "name", "startTime",
				"endTime", "overnight", "breakMinutes", "notes") : tool.equals("attendance.shift_edit")
				? Set.of("recordId", "reason", "name", "startTime", "endTime", "overnight", "breakMinutes", "notes")
				: tool.equals("attendance.correct_notes") ? Set.of("recordId", "notes", "reason")
				: tool.equals("attendance.correct_time") ? Set.of("recordId", "clockInAt", "clockOutAt", "notes", "reason")
				: Set.of("recordId", "decision", "reason");
		JSONObject copy = new JSONObject();
		for (Iterator<String> keys = source.keys(); keys.hasNext();) {
			String key = keys.next();
			need(allowed.contains(key), "Kolom absensi ini belum didukung: " + key + ".");
			Object value = source.opt(key);
			if (key.equals("overnight")) {
				need(value instanceof Boolean || value instanceof String
						&& Set.of("true", "false").contains(value), "Pilih lintas hari ya atau tidak.");
				if (!(value instanceof Boolean)) value = Boolean.parseBoolean((String) value);
			} else {
				need(value instanceof String || key.equals("breakMinutes") && value instanceof Number,
						"Isian absensi harus berupa teks atau pilihan yang sesuai.");
				String text = value.toString().trim();
				// Caps each trimmed value at 1000 characters and rejects control characters other
				// than newline, carriage return and tab; (?s) lets the pattern match across line
				// breaks.
				need(text.length() <= 1000 && !text.matches("(?s).*[\\p{Cntrl}&&[^\\n\\r\\t]].*"),
						"Isian absensi terlalu panjang atau mengandung karakter yang tidak dikenal.");
				value = text;
			}
			put(copy, key, value);
		}
		// A non-blank recordId must pass the same NativeAccountStorage.accountId check that
		// prepare applies to operation ids before any lookup uses it.
		if (!copy.optString("recordId").isBlank())
			need(NativeAccountStorage.accountId(copy.optString("recordId")), "Pilih catatan absensi asli dari daftar.");
		return copy;
	}

	/**
	 * Form field descriptor shown in review; a null value is sent as an empty string.
	 */
	private static JSONObject field(String key, String label, String type, boolean required, Object value) {
		return obj("key", key, "label", label, "type", type, "required", required, "value", value == null ? "" : value);
	}

	/**
	 * Appends a field and lists its key in missing when required and null or blank, so canCommit
	 * stays false until every required input is present.
	 */
	private static void add(JSONArray fields, JSONArray missing, String key, String label, String type,
			boolean required, Object value, JSONArray choices) {
		JSONObject field = field(key, label, type, required, value);
		if (choices != null) put(field, "choices", choices);
		fields.put(field);
		if (required && (value == null || value.toString().isBlank())) missing.put(key);
	}

	/**
	 * Returns the actor section of the cached verified profile, which the roster reads need; fails
	 * when the profile or actor is absent.
	 */
	private static JSONObject actor(NativeFeatureHost host) throws Exception {
		JSONObject cached = NativeAccountSecure.read(NativeAccountStorage.base(host.store().context()), "verified-profile");
		need(cached != null && cached.optJSONObject("actor") != null,
				"Daftar pekerja memerlukan profil akun yang sudah diperiksa.");
		return cached.optJSONObject("actor");
	}

	/**
	 * Lists roster workers eligible on the date as choices with ids "rosterId@assignmentId", a map
	 * from each id to its worker, and one dependency per roster with its fingerprint. An invalid
	 * or blank date returns all three empty without reading the profile. The fingerprints feed the
	 * projection's sourceHash, so a roster edit between prepare and commit makes commit refuse.
	 */
	private static JSONObject workers(NativeFeatureHost host, String date) throws Exception {
		JSONArray choices = new JSONArray(), dependencies = new JSONArray(); JSONObject selected = new JSONObject();
		if (!NativeRules.validDate(date)) return obj("choices", choices, "dependencies", dependencies, "selected", selected);
		JSONObject actor = actor(host);
		NativeAttendanceRoster roster = new NativeAttendanceRoster(host.store());
		String origin = NativeAccountStorage.serviceOrigin(host.store().context());
		JSONArray headers = roster.heads(origin, host.site(), host.projectId(), qa(), actor);
		for (int i = 0; i < headers.length(); i++) {
			JSONObject head = headers.optJSONObject(i);
			JSONObject document = roster.get(head.optString("id"), origin, head.optString("projectId"), host.site(), qa(), actor);
			JSONArray active = NativeAttendanceRoster.eligible(document, date);
			for (int j = 0; j < active.length(); j++) {
				// Checked before each add, so a list that would pass 200 entries throws instead of
				// being trimmed.
				need(choices.length() < 200, "Daftar pekerja terlalu banyak. Pilih melalui Jadwal shift.");
				JSONObject worker = active.optJSONObject(j); String id = head.optString("id") + "@" + worker.optString("assignmentId");
				choices.put(obj("id", id, "label", worker.optString("workerName") + " · " + NativeJobDesk.displayLabel(worker.optString("jobDesk"))));
				put(selected, id, worker);
			}
			dependencies.put(obj("id", head.optString("id"), "hash", NativeJson.fingerprint(document)));
		}
		return obj("choices", choices, "dependencies", dependencies, "selected", selected);
	}

	/**
	 * Review title per tool; the default branch is attendance.decision.
	 */
	private static String title(String tool) {
		return switch (tool) {
			case "attendance.shift" -> "Tambah jadwal shift";
			case "attendance.shift_edit" -> "Ubah jadwal shift";
			case "attendance.correct_time" -> "Koreksi waktu absensi";
			case "attendance.correct_notes" -> "Koreksi catatan absensi";
			default -> "Ajukan keputusan PIC";
		};
	}

	/**
	 * Source rows the user may pick: shift rows for shift tools, entry rows otherwise.
	 * Non-managers running a correction see only their own rows, decisions see only entries with a
	 * clock-out, and more than 200 choices throws. Labels show worker, date, then either shift
	 * name or clock-out state, and the row revision.
	 */
	private static JSONArray sourceChoices(NativeFeatureHost host, String tool) {
		JSONArray rows = new NativeAttendance(host.store()).list(host.site(), shift(tool) ? "shift" : "entry");
		JSONArray choices = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i), body = row.optJSONObject("body");
			if (!shift(tool) && !decision(tool) && !host.manager() && !own(host, row)) continue;
			if (decision(tool) && body.isNull("clockOutAt")) continue;
			need(choices.length() < 200, "Daftar absensi terlalu banyak. Persempit melalui formulir asli.");
			choices.put(obj("id", row.optString("id"), "label", body.optString("workerName") + " · "
					+ body.optString("workDate") + (shift(tool) ? " · " + body.optString("name")
					: " · " + (body.isNull("clockOutAt") ? "Belum pulang" : "Sudah pulang")) + " · versi " + row.optInt("revision")));
		}
		return choices;
	}

	/**
	 * Argument value wins, then the source body's value, then the fallback, so an edit that omits
	 * startTime keeps the stored one.
	 */
	private static Object value(JSONObject args, JSONObject row, String key, Object fallback) {
		return args.has(key) ? args.opt(key) : row != null && row.has(key) ? row.opt(key) : fallback;
	}
	/**
	 * String form of value(); a Boolean false becomes "false".
	 */
	private static String string(JSONObject args, JSONObject row, String key, String fallback) {
		return String.valueOf(value(args, row, key, fallback));
	}

	// Deterministic id so repeating the same operation creates the same shift record.
	private static String stableId(JSONObject scope, String operationId) {
		// Name-based UUID from the namespace plus ":shift", so one scope and operation id always
		// give one record id.
		return UUID.nameUUIDFromBytes((NativeAssistantAgentTools.namespace(FAMILY, scope, operationId) + ":shift")
				.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Projects arguments onto the source record without writing. It loads the source unless
	 * creating or no recordId is given, checks authority, and starts from a copy of the stored
	 * body. Absent required inputs go to missing and invalid ones to blocking. The result holds
	 * the desired body, previous row, expected revision, dependencies and sourceHash, and
	 * canCommit is true only when missing and blocking are both empty. commit calls it twice more
	 * and compares hash and body with the prepared ones.
	 */
	private static JSONObject project(NativeFeatureHost host, String tool, JSONObject args, String recordId) throws Exception {
		NativeAttendance attendance = new NativeAttendance(host.store());
		JSONObject source = create(tool) || args.optString("recordId").isBlank() ? null
				: attendance.get(host.site(), args.optString("recordId"));
		authority(host, tool, source);
		JSONObject body = source == null ? new JSONObject() : NativeJson.copy(source.optJSONObject("body"));
		JSONArray fields = new JSONArray(), missing = new JSONArray(), blocking = new JSONArray(), warnings = new JSONArray();
		JSONObject dependencies = new JSONObject();
		if (!create(tool)) {
			JSONArray choices = sourceChoices(host, tool);
			add(fields, missing, "recordId", "Catatan sumber", "choice", true, args.optString("recordId"), choices);
			if (!args.optString("recordId").isBlank()) {
				// A selected id must resolve to a row of the tool's kind at this site; this throws
				// rather than blocking, so a stale or foreign id aborts the projection.
				need(source != null && source.optString("kind").equals(shift(tool) ? "shift" : "entry"),
						"Catatan sumber tidak ditemukan pada lokasi ini.");
				if (decision(tool)) need(!body.isNull("clockOutAt"), "Keputusan PIC hanya untuk absensi yang sudah pulang.");
			} else if (choices.length() == 0) blocking.put("Belum ada catatan sumber yang sesuai dan dapat digunakan oleh akun ini.");
		}
		if (create(tool)) {
			// Creation builds a fresh body: id is the stable recordId, worker fields come from the
			// chosen roster entry, and the time zone is fixed to Asia/Makassar.
			String date = args.optString("workDate");
			add(fields, missing, "workDate", "Tanggal shift", "future-date", true, date, null);
			if (!date.isBlank() && !NativeRules.validDate(date)) blocking.put("Tanggal shift belum sah.");
			JSONObject rosterProjection = workers(host, date);
			// Roster fingerprints are kept under dependencies.rosters so they are part of the
			// sourceHash.
			put(dependencies, "rosters", rosterProjection.optJSONArray("dependencies"));
			JSONArray choices = rosterProjection.optJSONArray("choices");
			add(fields, missing, "workerChoice", "Pekerja dan tugas terdaftar", "choice", true, args.optString("workerChoice"), choices);
			JSONObject worker = rosterProjection.optJSONObject("selected").optJSONObject(args.optString("workerChoice"));
			// A choice not in this date's roster blocks instead of throwing, so the user can pick
			// again.
			if (!args.optString("workerChoice").isBlank() && worker == null)
				blocking.put("Pilih pekerja dari daftar yang berlaku untuk tanggal shift ini.");
			if (NativeRules.validDate(date) && choices.length() == 0)
				blocking.put("Belum ada daftar pekerja tersimpan untuk tanggal ini. Simpan daftar melalui Jadwal shift terlebih dahulu.");
			body = obj("id", recordId, "site", host.site(), "workDate", date, "timeZone", "Asia/Makassar",
					"workerCode", worker == null ? "" : worker.optString("workerCode"),
					"workerName", worker == null ? "" : worker.optString("workerName"),
					"jobDesk", worker == null ? "" : worker.optString("jobDesk"));
		}
		JSONObject sourceBody = source == null ? null : source.optJSONObject("body");
		if (shift(tool)) {
			// Shift fields fall back to the source body, so shift_edit can change one field and
			// keep the rest.
			for (String key : List.of("name", "startTime", "endTime")) {
				String label = key.equals("name") ? "Nama shift" : key.equals("startTime") ? "Jam mulai (HH:mm WITA)" : "Jam selesai (HH:mm WITA)";
				String value = string(args, sourceBody, key, "");
				add(fields, missing, key, label, "text", true, value, null);
				put(body, key, value);
			}
			// overnight is a Boolean from checkedArgs or the stored row; its string form is the
			// choice id that summary matches to a label.
			Object overnight = value(args, sourceBody, "overnight", false);
			add(fields, missing, "overnight", "Selesai besok", "choice", true, overnight.toString(),
					new JSONArray().put(obj("id", "false", "label", "Hari yang sama")).put(obj("id", "true", "label", "Besok")));
			put(body, "overnight", overnight);
			String breakText = string(args, sourceBody, "breakMinutes", "");
			add(fields, missing, "breakMinutes", "Istirahat (menit)", "number", true, breakText, null);
			// breakMinutes is text after checkedArgs, so it is parsed back to an int: "30" stores
			// 30, while "30.5" adds a blocking message and the new value is not stored.
			if (!breakText.isBlank()) try { put(body, "breakMinutes", Integer.parseInt(breakText)); }
				catch (Exception exception) { blocking.put("Istirahat harus bilangan bulat dalam menit."); }
		}
		// Every tool except decision carries notes, defaulting to the stored notes or an empty
		// string.
		if (!decision(tool)) {
			String notes = string(args, sourceBody, "notes", "");
			add(fields, missing, "notes", "Catatan", "multiline", false, notes, null); put(body, "notes", notes);
		}
		if (tool.equals("attendance.correct_time")) {
			String in = string(args, sourceBody, "clockInAt", "");
			// clockOutAt is read directly rather than through string() so a stored JSON null
			// becomes an empty input, meaning not yet clocked out.
			String out = args.has("clockOutAt") ? args.optString("clockOutAt") : sourceBody == null || sourceBody.isNull("clockOutAt") ? "" : sourceBody.optString("clockOutAt");
			add(fields, missing, "clockInAt", "Waktu masuk (UTC, akhiran Z)", "text", true, in, null);
			add(fields, missing, "clockOutAt", "Waktu pulang (UTC, kosong jika belum pulang)", "text", false, out, null);
			try {
				if (!in.isBlank()) {
					// Clock-in is normalised to Instant text; without a localShift the workDate is
					// recomputed in Asia/Makassar (UTC+8), so 17:30Z is 01:30 local and the work
					// date moves to the next day.
					Instant instant = NativeAttendance.instant(in); put(body, "clockInAt", instant.toString());
					if (body.optJSONObject("localShift") == null) put(body, "workDate", instant.atZone(ZoneId.of("Asia/Makassar")).toLocalDate().toString());
				}
				put(body, "clockOutAt", out.isBlank() ? JSONObject.NULL : NativeAttendance.instant(out).toString());
				// Clearing clock-out also clears elapsed time, photos and location fix; a newly
				// set clock-out with no elapsed value gets 0.
				if (out.isBlank()) { put(body, "clockOutElapsedMs", JSONObject.NULL); put(body, "outPhotos", new JSONArray()); body.remove("outLocationFix"); }
				else if (body.isNull("clockOutElapsedMs")) put(body, "clockOutElapsedMs", 0L);
				// The correction keeps the first original times: if an earlier correction exists,
				// its originalClockInAt and originalClockOutAt carry forward instead of the
				// already-corrected body values.
				JSONObject correction = sourceBody == null ? null : sourceBody.optJSONObject("correction");
				put(body, "correction", obj("reason", args.optString("reason"), "correctedAt", Instant.now().toString(),
						"originalClockInAt", correction == null ? (sourceBody == null ? "" : sourceBody.optString("clockInAt"))
						: correction.optString("originalClockInAt"), "originalClockOutAt", correction == null
						? (sourceBody == null ? JSONObject.NULL : sourceBody.opt("clockOutAt")) : correction.opt("originalClockOutAt")));
			} catch (Exception exception) { blocking.put("Gunakan waktu asli yang dinyatakan jelas dengan tanggal, jam, dan akhiran UTC Z."); }
			warnings.put("Waktu merupakan koreksi manual atas catatan sumber. Bukti selfie baru tidak dibuat oleh asisten.");
		}
		if (decision(tool)) {
			String outcome = args.optString("decision");
			add(fields, missing, "decision", "Keputusan yang diajukan", "choice", true, outcome,
					new JSONArray().put(obj("id", "approved", "label", "Ajukan setuju")).put(obj("id", "rejected", "label", "Ajukan tolak")));
			// An outcome other than approved or rejected blocks; a blank one is left to missing.
			if (!outcome.isBlank() && !Set.of("approved", "rejected").contains(outcome)) blocking.put("Pilih ajukan setuju atau ajukan tolak.");
			warnings.put("Keputusan hanya dimasukkan ke antrean lokal. Server belum menerima atau menyetujui keputusan ini.");
		}
		if (!create(tool)) {
			String reason = args.optString("reason");
			add(fields, missing, "reason", "Alasan perubahan / keputusan", "multiline", true, reason, null);
			// Reasons of one to four characters block: "ok" and "late" fail, "late!" passes.
			if (!reason.isBlank() && reason.length() < 5) blocking.put("Alasan minimal 5 karakter.");
		}
		// Outbox heads for the source at prepare time are kept so queueProof can ignore queue
		// entries that already existed.
		if (source != null) put(dependencies, "outbox", attendance.queueHeads(host.site(), source.optString("id")));
		// Only a complete, unblocked projection is validated; validation errors and the unchanged
		// check become blocking messages, with a generic text when the exception has no message.
		if (missing.length() == 0 && blocking.length() == 0) try {
			if (!decision(tool)) {
				NativeAttendance.validate(shift(tool) ? "shift" : "entry", body, !shift(tool));
				if (source != null) {
					// The unchanged check leaves out correction for correct_time because project
					// always writes a new correction stamped with the current time, which would
					// make every body differ.
					JSONObject desired = NativeJson.copy(body), current = NativeJson.copy(sourceBody);
					if (tool.equals("attendance.correct_time")) {
						desired.remove("correction"); current.remove("correction");
					} need(!NativeJson.canonical(desired).equals(NativeJson.canonical(current)), "Belum ada isian yang berubah.");
				}
			}
		} catch (Exception exception) { blocking.put(exception.getMessage() == null ? "Periksa rincian pada formulir absensi asli." : exception.getMessage()); }
		Object previous = source == null ? JSONObject.NULL : obj("id", source.optString("id"), "site", source.optString("site"),
				"kind", source.optString("kind"), "revision", source.optInt("revision"), "body", source.optJSONObject("body"));
		// Revision the write must build on; 0 for creation.
		int expected = source == null ? 0 : source.optInt("revision");
		// Fingerprints the whole source row with roster and outbox dependencies, so a change to
		// the row, its revision, a roster or the outbox changes a later projection's hash.
		String sourceHash = NativeJson.fingerprint(obj("row", source == null ? JSONObject.NULL : source, "dependencies", dependencies));
		return obj("body", body, "previous", previous, "fields", fields, "missing", missing, "blocking", blocking,
				"warnings", warnings, "expectedRevision", expected, "sourceHash", sourceHash, "dependencies", dependencies,
				"canCommit", missing.length() == 0 && blocking.length() == 0);
	}

	/**
	 * Plain-text review summary: title and site label, worker and work date when known, then each
	 * non-blank field except recordId, workerChoice and workDate. Choice values show their label,
	 * or "Periksa pilihan" if none matches; whitespace runs collapse to one space and values over
	 * 160 characters become 159 plus an ellipsis. When a line would push the text past about 1350
	 * characters, a pointer to the source record is added and the loop stops.
	 */
	private static String summary(NativeFeatureHost host, String tool, JSONObject projection) {
		StringBuilder text = new StringBuilder(title(tool)).append(" · ").append(NativeSites.label(host.store(), host.site()));
		JSONObject body = projection.optJSONObject("body");
		if (!body.optString("workerName").isBlank()) text.append("\nPekerja: ").append(body.optString("workerName"))
				.append("\nTanggal kerja: ").append(body.optString("workDate"));
		JSONArray fields = projection.optJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i); String key = field.optString("key");
			String value = field.optString("value");
			if (value.isBlank() || Set.of("recordId", "workerChoice", "workDate").contains(key)) continue;
			JSONArray choices = field.optJSONArray("choices");
			if (choices != null) {
				String label = ""; for (int j = 0; j < choices.length(); j++) if (choices.optJSONObject(j).optString("id").equals(value))
					label = choices.optJSONObject(j).optString("label");
				value = label.isBlank() ? "Periksa pilihan" : label;
			}
			value = value.replaceAll("\\s+", " ");
			if (value.length() > 160) value = value.substring(0, 159) + "…";
			if (text.length() + value.length() + field.optString("label").length() > 1350) {
				text.append("\nRincian lengkap tersedia pada catatan sumber."); break;
			}
			text.append("\n").append(field.optString("label")).append(": ").append(value);
		}
		return text.append(decision(tool) ? "\nSimpan sebagai antrean keputusan lokal; belum disahkan server."
				: "\nTinjau lalu simpan ke perangkat. Data belum dikirim ke server.").toString();
	}

	/**
	 * Runs checked arguments through authorisation and projection and stores the prepared step.
	 * The route is checked before taking the lease, and the scope captured first is re-checked
	 * under the lease and again just before writing. If the stored step for this id has moved past
	 * prepared, the same tool and canonical args get its stored prepared copy back and anything
	 * else throws; a step still in prepared is rebuilt and overwritten.
	 */
	static JSONObject prepare(NativeFeatureHost host, String tool, JSONObject args, String operationId) throws Exception {
		JSONObject cleanArgs = checkedArgs(tool, args);
		need(NativeAccountStorage.accountId(operationId), "Identitas langkah belum sah.");
		JSONObject scope = NativeAssistantAgentTools.captureScope(host);
		String route = route(tool, cleanArgs.optString("recordId"));
		NativeAssistantAgentTools.requireRoute(host, route, true);
		synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
			NativeAssistantAgentTools.requireScope(host, scope);
			String id = NativeAssistantAgentTools.namespace(FAMILY, scope, operationId);
			JSONObject old = NativeAccountSecure.read(host.store().context(), id);
			if (old != null && !old.optString("state").equals("prepared")) {
				JSONObject prepared = old.optJSONObject("prepared");
				need(prepared != null && prepared.optString("tool").equals(tool)
						&& NativeJson.canonical(cleanArgs).equals(NativeJson.canonical(prepared.optJSONObject("args"))),
						"Langkah ini sudah dijalankan. Periksa hasil operasi yang sama.");
				return NativeJson.copy(prepared);
			}
			// Creation uses the deterministic stableId, so re-preparing the same operation targets
			// the same new record.
			String recordId = create(tool) ? stableId(scope, operationId) : cleanArgs.optString("recordId");
			JSONObject projection = project(host, tool, cleanArgs, recordId);
			JSONObject prepared = obj("schema", 1, "tool", tool, "operationId", operationId, "scope", scope,
					"args", cleanArgs, "recordId", recordId, "title", title(tool), "preparedAt", Instant.now().toString());
			// Only public parts of the projection go into prepared; body, previous and
			// dependencies stay in the stored projection that commit reads.
			for (String key : List.of("fields", "missing", "blocking", "warnings", "expectedRevision",
					"sourceHash", "canCommit")) put(prepared, key, projection.opt(key));
			put(prepared, "summary", summary(host, tool, projection));
			// reviewHash is computed after summary is added, so it covers everything shown;
			// receipt recomputes it to detect edits.
			put(prepared, "reviewHash", NativeAssistantAgentTools.reviewHash(prepared));
			NativeAssistantAgentTools.requireScope(host, scope);
			Context context = host.store().context();
			NativeAccountSecure.write(context, id, obj("schema", 1, "state", "prepared",
					"prepared", prepared, "projection", projection));
			return prepared;
		}
	}

	/**
	 * Validates a prepared object handed back by the caller: schema 1, a supported tool and a
	 * reviewHash still matching its contents. Then the scope must hold and the stored record for
	 * the same namespace must hold an identical prepared object. Returns that stored record with
	 * its state, projection and any result.
	 */
	private static JSONObject receipt(NativeFeatureHost host, JSONObject prepared) throws Exception {
		need(prepared != null && prepared.optInt("schema") == 1 && supported(prepared.optString("tool"))
				&& NativeAssistantAgentTools.reviewHash(prepared).equals(prepared.optString("reviewHash")), "Rincian tinjauan berubah.");
		NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope"));
		JSONObject stored = NativeAccountSecure.read(host.store().context(),
				NativeAssistantAgentTools.namespace(FAMILY, prepared.optJSONObject("scope"), prepared.optString("operationId")));
		need(stored != null && NativeJson.canonical(prepared).equals(NativeJson.canonical(stored.optJSONObject("prepared"))),
				"Bukti langkah tidak ditemukan atau berbeda.");
		return stored;
	}

	/**
	 * Re-checks receipt, route and authority against the current source row, then returns only the
	 * keys needed to show the step.
	 */
	static JSONObject review(NativeFeatureHost host, JSONObject prepared) throws Exception {
		synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
			receipt(host, prepared);
			NativeAssistantAgentTools.requireRoute(host, route(prepared.optString("tool"), prepared.optString("recordId")), true);
			JSONObject source = new NativeAttendance(host.store()).get(host.site(), prepared.optString("recordId"));
			authority(host, prepared.optString("tool"), source);
			JSONObject review = obj("schema", 1, "tool", prepared.optString("tool"), "operationId", prepared.optString("operationId"),
					"site", host.site(), "title", prepared.optString("title"), "summary", prepared.optString("summary"),
					"reviewHash", prepared.optString("reviewHash"));
			for (String key : List.of("fields", "missing", "blocking", "warnings", "canCommit")) put(review, key, prepared.opt(key));
			return review;
		}
	}

	/**
	 * Canonical body comparison; for correct_time it ignores correctedAt and clockOutElapsedMs,
	 * which a later projection can set differently for the same input.
	 */
	private static boolean sameBody(JSONObject left, JSONObject right, String tool) {
		JSONObject l = NativeJson.copy(left), r = NativeJson.copy(right);
		if (tool.equals("attendance.correct_time")) {
			if (l.optJSONObject("correction") != null) l.optJSONObject("correction").remove("correctedAt");
			if (r.optJSONObject("correction") != null) r.optJSONObject("correction").remove("correctedAt");
			l.remove("clockOutElapsedMs"); r.remove("clockOutElapsedMs");
		}
		return NativeJson.canonical(l).equals(NativeJson.canonical(r));
	}

	/**
	 * Decides whether a row is the outcome of this prepared write: same id and site, the tool's
	 * kind, revision exactly expectedRevision + 1 (a correction of revision 3 must give 4, a new
	 * shift 1), and a canonically equal body. For correct_time both sides need a correction, and
	 * correctedAt and clockOutElapsedMs are ignored.
	 */
	private static boolean rowMatches(JSONObject row, JSONObject prepared) {
		if (row == null || !row.optString("id").equals(prepared.optString("recordId"))
				|| !row.optString("site").equals(prepared.optJSONObject("scope").optString("site"))
				|| row.optInt("revision") != prepared.optInt("expectedRevision") + 1
				|| !row.optString("kind").equals(shift(prepared.optString("tool")) ? "shift" : "entry")) return false;
		JSONObject left = NativeJson.copy(row.optJSONObject("body")), right = NativeJson.copy(prepared.optJSONObject("body"));
		if (prepared.optString("tool").equals("attendance.correct_time")) {
			JSONObject correction = left.optJSONObject("correction");
			JSONObject desired = right.optJSONObject("correction");
			if (correction == null || desired == null) return false;
			correction.remove("correctedAt");
			desired.remove("correctedAt");
			left.remove("clockOutElapsedMs");
			right.remove("clockOutElapsedMs");
		}
		return NativeJson.canonical(left).equals(NativeJson.canonical(right));
	}

	/**
	 * Finds the row this write produced: the current row if it matches, otherwise, when later
	 * revisions exist, the matching history snapshot; null when neither matches, as before the
	 * write.
	 */
	private static JSONObject savedRow(NativeAttendance attendance, JSONObject prepared) {
		JSONObject row = attendance.get(prepared.optJSONObject("scope").optString("site"), prepared.optString("recordId"));
		if (rowMatches(row, prepared)) return row;
		if (row != null && row.optInt("revision") > prepared.optInt("expectedRevision") + 1) {
			JSONArray history = attendance.history(row.optString("site"), row.optString("id"));
			for (int i = 0; i < history.length(); i++) {
				JSONObject snapshot = history.optJSONObject(i).optJSONObject("snapshot");
				if (rowMatches(snapshot, prepared)) return snapshot;
			}
		}
		return null;
	}

	/**
	 * A decision leaves the row unchanged, so its proof is the row or a history snapshot with the
	 * previous revision, kind entry and an identical body.
	 */
	private static JSONObject decisionSource(NativeAttendance attendance, JSONObject prepared) {
		JSONObject previous = prepared.optJSONObject("previous");
		JSONObject row = attendance.get(prepared.optJSONObject("scope").optString("site"), prepared.optString("recordId"));
		if (previous == null || row == null) return null;
		if (row.optInt("revision") == previous.optInt("revision") && row.optString("kind").equals("entry")
				&& NativeJson.canonical(row.optJSONObject("body")).equals(NativeJson.canonical(previous.optJSONObject("body")))) return row;
		JSONArray history = attendance.history(row.optString("site"), row.optString("id"));
		for (int i = 0; i < history.length(); i++) {
			JSONObject snapshot = history.optJSONObject(i).optJSONObject("snapshot");
			if (snapshot != null && snapshot.optInt("revision") == previous.optInt("revision") && snapshot.optString("kind").equals("entry")
					&& NativeJson.canonical(snapshot.optJSONObject("body")).equals(NativeJson.canonical(previous.optJSONObject("body")))) return snapshot;
		}
		return null;
	}

	/**
	 * Finds the outbox entry this operation created: same source id, not among heads recorded at
	 * prepare, and matching the write. For decisions that means kind, source version, source body
	 * and the decision and reason in extra; otherwise a row built from the entry must pass
	 * rowMatches. If a stored result names a queue id, only that entry counts. Two matches throw;
	 * none returns null.
	 */
	private static JSONObject queueProof(NativeAttendance attendance, JSONObject prepared, JSONObject receipt) {
		JSONArray queues = attendance.outboxes(prepared.optJSONObject("scope").optString("site"));
		HashSet<String> previous = new HashSet<>();
		JSONArray heads = prepared.optJSONObject("dependencies").optJSONArray("outbox");
		if (heads != null) for (int i = 0; i < heads.length(); i++) previous.add(heads.optJSONObject(i).optString("id"));
		String saved = receipt.optJSONObject("result") == null ? "" : receipt.optJSONObject("result").optString("queueId");
		JSONObject proof = null;
		for (int i = 0; i < queues.length(); i++) {
			JSONObject queue = queues.optJSONObject(i);
			if (!queue.optString("sourceId").equals(prepared.optString("recordId")) || previous.contains(queue.optString("id"))) continue;
			boolean matches = decision(prepared.optString("tool")) ? queue.optString("kind").equals("decision")
					&& queue.optInt("sourceVersion") == prepared.optInt("expectedRevision")
					&& NativeJson.canonical(queue.optJSONObject("sourceBody")).equals(NativeJson.canonical(prepared.optJSONObject("previous").optJSONObject("body")))
					&& NativeJson.canonical(queue.optJSONObject("extra")).equals(NativeJson.canonical(obj("decision", prepared.optJSONObject("args").optString("decision"), "reason", prepared.optJSONObject("args").optString("reason"))))
					: queue.optString("kind").equals(shift(prepared.optString("tool")) ? "shift" : "entry")
					&& rowMatches(obj("id", queue.optString("sourceId"), "site", queue.optString("site"),
							"kind", queue.optString("kind"), "revision", queue.optInt("sourceVersion"),
							"body", queue.optJSONObject("sourceBody")), prepared);
			if (matches && (saved.isBlank() || saved.equals(queue.optString("id")))) {
				need(proof == null, "Bukti antrean ganda perlu diperiksa pada formulir asli.");
				proof = queue;
			}
		}
		return proof;
	}

	/**
	 * Revision comes from the proven row and queueId from the proven entry; the flags mark the
	 * change as stored on the device only.
	 */
	private static JSONObject result(JSONObject prepared, JSONObject row, JSONObject queue, boolean replay) {
		String status = decision(prepared.optString("tool")) ? "queued_local" : "saved";
		return obj("schema", 1, "status", status, "tool", prepared.optString("tool"),
				"operationId", prepared.optString("operationId"), "recordId", prepared.optString("recordId"),
				"sourceId", prepared.optString("recordId"), "revision", row.optInt("revision"),
				"queueId", queue.optString("id"), "site", prepared.optJSONObject("scope").optString("site"),
				"route", "attendance:detail:" + prepared.optString("recordId"),
				"title", prepared.optString("title"), "idempotent", replay, "localOnly", true,
				"serverApproved", false, "serverReceived", false, "noUpload", true);
	}

	/**
	 * Saves a prepared step once the caller supplies the reviewed hash.
	 */
	static JSONObject commit(NativeFeatureHost host, JSONObject prepared, String reviewHash) throws Exception {
		need(prepared != null && prepared.optString("reviewHash").equals(reviewHash),
				"Tinjau rincian terbaru sebelum menyimpan.");
		synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
			// safe is the caller's prepared object completed with the private body, previous and
			// dependencies from the stored projection, which the proof helpers need.
			JSONObject receipt = receipt(host, prepared), safe = NativeJson.copy(prepared);
			JSONObject projection = receipt.optJSONObject("projection");
			need(projection != null, "Rincian privat langkah tidak ditemukan.");
			for (String key : List.of("body", "previous", "dependencies")) put(safe, key, projection.opt(key));
			JSONObject scope = safe.optJSONObject("scope"), args = safe.optJSONObject("args");
			String tool = safe.optString("tool");
			String namespace = NativeAssistantAgentTools.namespace(FAMILY, scope, safe.optString("operationId"));
			NativeAssistantAgentTools.requireRoute(host, route(tool, safe.optString("recordId")), true);
			NativeAttendance attendance = new NativeAttendance(host.store());
			// Authority is checked against the current row, which for a new shift is normally
			// null.
			authority(host, tool, attendance.get(host.site(), safe.optString("recordId")));
			// Proofs are gathered before branching so a committed state, or a committing one whose
			// queue entry exists, can be answered from them.
			JSONObject postRow = decision(tool) ? decisionSource(attendance, safe) : savedRow(attendance, safe);
			JSONObject postQueue = queueProof(attendance, safe, receipt);
			// An interrupted or finished commit is replayed from its stored proof instead of saving again.
			if (receipt.optString("state").equals("committed") || receipt.optString("state").equals("committing") && postQueue != null) {
				// A replay missing either proof throws, so a lost proof never leads to a second
				// save.
				need(postRow != null && postQueue != null, "Hasil atau antrean absensi tidak ditemukan. Periksa sumber asli; jangan membuat salinan otomatis.");
				JSONObject replay = result(safe, postRow, postQueue, true);
				NativeAccountSecure.write(host.store().context(), namespace, obj("schema", 1, "state", "committed",
						"prepared", prepared, "projection", projection, "result", replay));
				return replay;
			}
			// A committing state without a queue entry ends here, since the earlier save may or
			// may not have landed.
			need(receipt.optString("state").equals("prepared"), "Hasil penyimpanan belum pasti. Periksa langkah yang sama, bukan membuat operasi baru.");
			need(safe.optBoolean("canCommit"), "Lengkapi atau perbaiki rincian yang diminta.");
			// A fresh projection must still be committable, hash the same and give the same body;
			// otherwise Changed tells the caller to review again.
			JSONObject fresh = project(host, tool, args, safe.optString("recordId"));
			if (!fresh.optBoolean("canCommit") || !fresh.optString("sourceHash").equals(safe.optString("sourceHash"))
					|| !sameBody(fresh.optJSONObject("body"), safe.optJSONObject("body"), tool))
				throw new NativeAssistantAgentTools.Changed(safe.optString("operationId"),
						"Sumber absensi atau daftar pekerja berubah. Tinjau ulang sebelum menyimpan.");
			// No new queue entry may exist yet, and for creation the stable id must still be
			// unused.
			need(postQueue == null && (!create(tool) || attendance.get(host.site(), safe.optString("recordId")) == null),
					"Identitas hasil sudah dipakai. Periksa catatan asli.");
			// State moves to committing before the database write, so a crash after the write is
			// recognised on the next commit.
			NativeAccountSecure.write(host.store().context(), namespace, obj("schema", 1, "state", "committing",
					"prepared", prepared, "projection", projection));
			SQLiteDatabase database = host.store().getWritableDatabase();
			// Inside the transaction the projection is checked again and row and queue proofs are
			// required before success is marked; any throw makes endTransaction roll back, and the
			// stored state stays committing.
			database.beginTransaction();
			try {
				NativeAssistantAgentTools.requireScope(host, scope);
				JSONObject current = project(host, tool, args, safe.optString("recordId"));
				need(current.optBoolean("canCommit") && current.optString("sourceHash").equals(safe.optString("sourceHash")),
						"Sumber berubah saat penyimpanan. Periksa kembali operasi yang sama.");
				int expected = safe.optInt("expectedRevision");
				String recordId = safe.optString("recordId"), reason = args.optString("reason");
				// Dispatch by tool: shifts save the whole body, notes and time corrections pass
				// only their fields, decisions pass the chosen outcome; each gets expectedRevision
				// and the reason.
				if (shift(tool)) attendance.saveShift(safe.optJSONObject("body"), recordId, expected, reason);
				else if (tool.equals("attendance.correct_notes")) attendance.correctNotes(host.site(), recordId, expected,
						safe.optJSONObject("body").optString("notes"), reason);
				else if (tool.equals("attendance.correct_time")) attendance.correctTime(host.site(), recordId, expected,
						safe.optJSONObject("body").optString("clockInAt"), safe.optJSONObject("body").isNull("clockOutAt") ? ""
						: safe.optJSONObject("body").optString("clockOutAt"), safe.optJSONObject("body").optString("notes"), reason);
				else attendance.decision(host.site(), recordId, expected, args.optString("decision"), reason);
				postRow = decision(tool) ? decisionSource(attendance, safe) : savedRow(attendance, safe);
				postQueue = queueProof(attendance, safe, receipt);
				need(postRow != null && postQueue != null, "Hasil belum dapat dibuktikan setelah penyimpanan.");
				NativeAssistantAgentTools.requireScope(host, scope);
				database.setTransactionSuccessful();
			} finally { database.endTransaction(); }
			// The committed record is written after the transaction ends, with a scope check just
			// before it.
			JSONObject result = result(safe, postRow, postQueue, false);
			NativeAssistantAgentTools.requireScope(host, scope);
			NativeAccountSecure.write(host.store().context(), namespace, obj("schema", 1, "state", "committed",
					"prepared", prepared, "projection", projection, "result", result));
			return result;
		}
	}
}
