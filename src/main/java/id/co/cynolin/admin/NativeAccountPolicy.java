/*
 * Validates one server snapshot (a user record, an optional office record and the profile state)
 * and turns it into an immutable Identity, throwing when any field is missing, malformed or
 * inconsistent. inspect first checks the profile state against the user and collects the allowed
 * sites. It then takes one of four branches: manager, non-manager without a profile, unauthorized
 * profile, or authorized worker. Each branch fills the Identity differently. selfie checks the
 * camera capture inside a profile, and cacheUsable decides whether a saved snapshot is still young
 * enough to use offline.
 */
package id.co.cynolin.admin;


import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure, framework-light policy that turns one server snapshot into an immutable account identity. */
final class NativeAccountPolicy {
	static final long MAX_OFFLINE_MILLIS = 7L * 24 * 60 * 60 * 1000L;
	static final Set<String> JOBS = Set.of("pic", "admin", "driver", "operator", "mechanic", "warehouse", "fleet",
		"procurement", "delivery", "qc", "leadership");
	static final String ORIGIN = NativeAccountStorage.PRODUCTION_ORIGIN;
	/**
	 * A worker profile must carry exactly these keys; keys rejects both missing and extra ones.
	 */
	private static final Set<String> PROFILE_KEYS = Set.of("revision", "status", "fullName", "nik", "requestedJobDesk",
		"selfie", "approvedJobDesk", "workerId", "assignmentId", "projectId", "site", "workerCode",
		"submittedAt", "updatedAt", "decisionReason");
	private NativeAccountPolicy() {}

	/**
	 * Fields that do not apply are empty strings rather than null; sites holds the allowed sites
	 * in sorted order.
	 */
	static record Identity(String accountId, String workUserId, String name, String jobDesk, List<String> sites,
		boolean manager, boolean authorized, String workerId, String workerCode, String assignmentId,
		String projectId) {}

	private static void require(boolean ok) {
		if (!ok) throw new IllegalArgumentException("Profil atau penempatan akun belum dapat dikonfirmasi server.");
	}

	/**
	 * Fails on a non-string or missing value, on more than max characters, on blank text when
	 * required, or on any control character; (?s) lets the pattern scan past line breaks so an
	 * embedded newline is caught.
	 */
	private static String text(JSONObject value, String key, int max, boolean required) {
		Object raw = value.opt(key);
		require(raw instanceof String);
		String text = (String) raw;
		require(text.length() <= max && (!required || !text.isBlank()) && !text.matches("(?s).*[\\p{Cntrl}].*"));
		return text;
	}

	/**
	 * Absent or JSON null is allowed only for optional references and becomes an empty string;
	 * otherwise the value must fit 36 characters and pass NativeAccountStorage.accountId.
	 */
	private static String reference(JSONObject value, String key, boolean required) {
		Object raw = value.opt(key);
		if (raw == null || raw == JSONObject.NULL) {
			require(!required);
			return "";
		}
		String text = text(value, key, 36, required);
		// Either an empty optional reference or a well-formed id.
		require((text.isEmpty() && !required) || NativeAccountStorage.accountId(text));
		return text;
	}

	/**
	 * An equal count plus presence of every expected key means no extra key can slip through.
	 */
	private static void keys(JSONObject value, Set<String> expected) {
		require(value.length() == expected.size());
		for (String key : expected) require(value.has(key));
	}

	static Identity inspect(JSONObject user, JSONObject office, JSONObject profileState) {
		// Schema must be the JSON number 1; the string "1" fails the instanceof check.
		require(user != null && profileState != null && profileState.opt("schema") instanceof Number
			&& profileState.optInt("schema") == 1);
		String accountId = text(profileState, "accountId", 36, true);
		String accountStatus = text(profileState, "accountStatus", 20, true);
		String fullName = text(profileState, "fullName", 100, true);
		require(NativeAccountStorage.accountId(accountId) && accountId.equals(user.optString("id"))
			&& accountStatus.equals(user.optString("status")) && fullName.equals(user.optString("displayName"))
			&& List.of("pending", "approved").contains(accountStatus));
		// The flags must be real booleans, since optBoolean alone would read a missing flag as
		// false.
		require(profileState.opt("manager") instanceof Boolean && profileState.opt("authorized") instanceof Boolean
			&& profileState.opt("workerAuthorized") instanceof Boolean);
		boolean manager = profileState.optBoolean("manager");
		boolean authorized = profileState.optBoolean("authorized");
		boolean workerAuthorized = profileState.optBoolean("workerAuthorized");
		JSONArray rawSites = profileState.optJSONArray("allowedSites");
		require(rawSites != null && rawSites.length() <= 2000);
		// Sorted set: add returns false for a repeated site, which fails the check, and
		// List.copyOf later yields the sites in sorted order.
		TreeSet<String> siteSet = new TreeSet<>();
		for (int i = 0; i < rawSites.length(); i++) {
			Object raw = rawSites.opt(i);
			require(raw instanceof String);
			String site = (String) raw;
			require(!site.isBlank() && site.length() <= 80 && !site.matches("(?s).*[\\p{Cntrl}].*") && siteSet.add(site));
		}
		String workUserId = "";
		// Without an office record workUserId stays empty; with one, it must be company-verified,
		// not shared, carry a valid id and match the user's email.
		if (office != null) {
			require(office.optBoolean("companyVerified") && !office.optBoolean("shared")
				&& NativeAccountStorage.accountId(office.optString("id"))
				&& office.optString("email").equals(user.optString("email")));
			workUserId = office.optString("id");
		}

		// Managers must be approved, authorized, owners and pass NativeOffice.siteOwner; without
		// worker authorization they get the admin identity over every allowed site and no worker
		// references.
		if (manager) {
			require(accountStatus.equals("approved") && authorized && user.optBoolean("isOwner")
				&& NativeOffice.siteOwner(office));
			JSONObject profile = profileState.optJSONObject("profile");
			if (!workerAuthorized) return new Identity(accountId, workUserId, fullName, "admin",
				List.copyOf(siteSet), true, true, "", "", "", "");
			require(profile != null && profile.optString("status").equals("approved")
				&& fullName.equals(profile.optString("fullName")));
			keys(profile, PROFILE_KEYS);
			String nik = text(profile, "nik", 40, true);
			String code = text(profile, "workerCode", 40, true);
			String site = text(profile, "site", 80, true);
			require(nik.equals(code));
			require(siteSet.contains(site));
			return new Identity(accountId, workUserId, fullName, "admin", List.copyOf(siteSet), true, true,
				reference(profile, "workerId", true), code, reference(profile, "assignmentId", true),
				text(profile, "projectId", 200, true));
		}

		require(authorized == workerAuthorized);
		JSONObject profile = profileState.optJSONObject("profile");
		// An account with no profile is valid only while unauthorized and without sites.
		if (profile == null) {
			require(!authorized && siteSet.isEmpty());
			return new Identity(accountId, workUserId, fullName, "", List.of(), false, false, "", "", "", "");
		}
		keys(profile, PROFILE_KEYS);
		require(profile.opt("revision") instanceof Number && profile.optInt("revision") >= 1
			&& fullName.equals(text(profile, "fullName", 100, true)));
		String status = text(profile, "status", 20, true);
		String requestedJob = text(profile, "requestedJobDesk", 30, true);
		String nik = text(profile, "nik", 40, true);
		// NIK: an uppercase letter or digit, then up to 39 uppercase letters, digits, dots,
		// underscores, slashes or hyphens.
		require(List.of("pending", "approved", "rejected").contains(status) && JOBS.contains(requestedJob)
			&& nik.matches("[A-Z0-9][A-Z0-9._/-]{0,39}"));
		selfie(profile.optJSONObject("selfie"));
		// Timestamps are only checked for instant form; a bad value throws from Instant.parse
		// rather than through require.
		Instant.parse(text(profile, "submittedAt", 40, true));
		Instant.parse(text(profile, "updatedAt", 40, true));
		text(profile, "decisionReason", 1000, false);

		if (!authorized) {
			require(siteSet.isEmpty());
			return new Identity(accountId, workUserId, fullName, "", List.of(), false, false, "", "", "", "");
		}
		require(accountStatus.equals("approved") && status.equals("approved") && office != null);
		NativeOfficeAccess.authorizationFingerprint(office);
		String job = text(profile, "approvedJobDesk", 30, true);
		String site = text(profile, "site", 80, true);
		String workerId = reference(profile, "workerId", true);
		String assignmentId = reference(profile, "assignmentId", true);
		String projectId = text(profile, "projectId", 200, true);
		String workerCode = text(profile, "workerCode", 40, true);
		// An authorized worker is bound to exactly one site: allowedSites ["A"] with site "A"
		// passes, while ["A","B"] fails.
		require(JOBS.contains(job) && workerCode.equals(nik) && !workUserId.isEmpty()
			&& siteSet.equals(new TreeSet<>(List.of(site))));
		boolean scoped = false;
		// At least one scope must name the site or "*"; a missing scopes array leaves scoped false
		// and rejects the account.
		JSONArray scopes = office.optJSONArray("scopes");
		if (scopes != null) for (int i = 0; i < scopes.length(); i++) {
			JSONObject scope = scopes.optJSONObject(i);
			if (scope != null && (scope.optString("site").equals(site) || scope.optString("site").equals("*")))
				scoped = true;
		}
		require(scoped);
		return new Identity(accountId, workUserId, fullName, job, List.of(site), false, true, workerId,
			workerCode, assignmentId, projectId);
	}

	static void selfie(JSONObject value) {
		require(value != null);
		keys(value, Set.of("dataUrl", "capturedAt", "acquisition", "captureRole", "cameraFacing"));
		require(value.optString("acquisition").equals("camera") && value.optString("captureRole").equals("selfie")
			&& value.optString("cameraFacing").equals("front"));
		String data = text(value, "dataUrl", 140000, true);
		require(data.startsWith("data:image/jpeg;base64,"));
		// 23 is the length of the "data:image/jpeg;base64," prefix; malformed base64 makes the
		// decoder throw.
		byte[] bytes = Base64.getDecoder().decode(data.substring(23));
		// The image must be 4 bytes to 100 KiB, start with the JPEG marker FF D8 and end with FF
		// D9.
		require(bytes.length >= 4 && bytes.length <= 100 * 1024 && (bytes[0] & 0xff) == 0xff
			&& (bytes[1] & 0xff) == 0xd8 && (bytes[bytes.length - 2] & 0xff) == 0xff
			&& (bytes[bytes.length - 1] & 0xff) == 0xd9);
		Instant.parse(text(value, "capturedAt", 40, true));
	}

	/**
	 * The timestamp must be positive and not in the future, and the snapshot at most seven days
	 * old (604,800,000 ms): saved at 1,000, it stays usable through now = 604,801,000.
	 */
	static boolean cacheUsable(long savedAtMillis, long nowMillis) {
		return savedAtMillis > 0 && nowMillis >= savedAtMillis && nowMillis - savedAtMillis <= MAX_OFFLINE_MILLIS;
	}
}
