package id.co.cynolin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the company service at https://service.example (NativeAccountStorage.serviceOrigin),
 * which cannot be reached here. A JDK HTTPS server on 127.0.0.1 that keeps, for the run, what the
 * app sends and answers from it: the dm_company cookie session, company sign-in (login, emailed
 * code, verify, me, worker profile, logout), the work session (/api/work/me, projects, the legacy
 * logins and logouts) and the company site list (/api/work/sites). Accounts, sites and projects
 * are seeded from accounts.json (plain passwords: a local stand-in). Sign-in is a plain stand-in:
 * the emailed code is written to stdout, and a submitted worker profile stays pending until the
 * next status check (GET /api/company-auth/profile), which approves it with the requested desk and
 * the account's site. The stand-ins registered beside it answer further
 * paths on the same server (each file's header says which); the update host's files come from
 * the folder -Dstubs.updates=DIR names (UpdateHostStub).
 *
 * <p>Start: {@code java -cp delta-stubs-0.16.2.jar id.co.cynolin.stubs.CompanyServiceStub
 * TLSDIR/server.p12 PASSWORD [PORT=443] [accounts.json]} after {@code make-cert.sh TLSDIR PASSWORD};
 * the app's JVM then needs {@code -Djdk.net.hosts.file=stubs/hosts
 * -Djavax.net.ssl.trustStore=TLSDIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=PASSWORD}.
 */
public final class CompanyServiceStub {
    private static final Set<String> JOBS = Set.of("pic", "admin", "driver", "operator", "mechanic",
            "warehouse", "fleet", "procurement", "delivery", "qc", "leadership");
    private static final String UUID_FORM =
            "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    private static final String EMAIL_FORM =
            "(?i)[a-z0-9][a-z0-9.+_-]{0,63}@(gmail|googlemail)\\.com|info@company\\.example";
    private static final String WAREHOUSE = "GUDANG KANTOR (KARANGAN)";
    private static final long SESSION_SECONDS = 28800;
    private static CompanyServiceStub running;

    private static final class Account {
        String id, workUserId, email, password, displayName, status, site;
        boolean owner;
        Map<String, Object> profile;
        String profileOperation = "", profileRequest = "";
    }

    private record Session(Account account, Map<String, Object> legacyUser, long expiresAt) {}

    private record Challenge(String email, String displayName, String code) {}

    private record Answer(int status, Map<String, Object> body, String cookie) {}

    private record SiteOperation(String request, Map<String, Object> mutation) {}

    private final HttpsServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final Map<String, Map<String, Object>> sites = new LinkedHashMap<>();
    private final Map<String, SiteOperation> siteOperations = new HashMap<>();
    private final List<Map<String, Object>> projects = new ArrayList<>();
    private final Map<String, Object> legacy;
    private final String registrationSite;
    private long siteRevision = 1;

    @SuppressWarnings("unchecked")
    private CompanyServiceStub(int port, Map<String, Object> data, File keyStore, char[] password)
            throws Exception {
        for (Object item : (List<Object>) data.get("accounts")) {
            Map<String, Object> row = (Map<String, Object>) item;
            Account account = addAccount(text(row, "email"), text(row, "password"), text(row, "displayName"),
                    Boolean.TRUE.equals(row.get("owner")), text(row, "status"), text(row, "site"));
            // A seeded worker profile, kept as a submitted one is (its submission's operationId beside it).
            if (row.get("profile") != null) {
                account.profile = (Map<String, Object>) row.get("profile");
                account.profileOperation = text(row, "profileOperation");
            }
        }
        for (Object label : (List<Object>) data.get("sites")) {
            String key = siteKey((String) label);
            sites.put(key, object("key", key, "label", ((String) label).trim(), "active", true,
                    "revision", 1L));
        }
        for (Object item : (List<Object>) data.get("projects")) projects.add((Map<String, Object>) item);
        legacy = (Map<String, Object>) data.getOrDefault("legacy", Map.of());
        registrationSite = text(data, "registrationSite");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        // The first TLS provider: under Robolectric that is Conscrypt, which the JDK's own TLS
        // classes cannot run beside (they fail on its EC parameters).
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        WorkforceStub.register(this, server);
        LogisticsStub.register(this, server, WorkReportsStub.register(this, server));
        AssistantStub.register(this, server);
        UpdateHostStub.register(server);
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1:port (443 in use; 0 picks a free port), seeded from dataFile
     * (null: the accounts.json packed in this jar), with the PKCS12 key store make-cert.sh wrote.
     * Tests in one JVM share one server: while it runs, a later call returns it.
     */
    public static synchronized CompanyServiceStub start(int port, File dataFile, File keyStore,
                                                        char[] password) throws Exception {
        if (running != null) return running;
        String seed;
        if (dataFile != null) {
            seed = Files.readString(dataFile.toPath());
        } else {
            try (InputStream input = CompanyServiceStub.class.getResourceAsStream("accounts.json")) {
                seed = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) StubJson.parse(seed);
        running = new CompanyServiceStub(port, data, keyStore, password);
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running.threads.shutdownNow();
        running = null;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The last verification code "mailed" to this address, or null. */
    public synchronized String mailbox(String email) { return mailbox.get(canonicalEmail(email)); }

    /** Set by a test: the next daily PDF upload (POST /api/work/daily-pdf-reports) is answered 503, once. */
    public static volatile boolean failNextPdf;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: CompanyServiceStub KEYSTORE.p12 PASSWORD [PORT=443] [accounts.json]");
            System.exit(2);
        }
        CompanyServiceStub stub = start(args.length > 2 ? Integer.parseInt(args[2]) : 443,
                args.length > 3 ? new File(args[3]) : null, new File(args[0]), args[1].toCharArray());
        System.out.println("[company-service] https://127.0.0.1:" + stub.port()
                + " (service.example) siap dengan " + stub.accounts.size() + " akun.");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Answer answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            Object body = raw.length == 0 ? null : StubJson.parse(new String(raw, StandardCharsets.UTF_8));
            if (body != null && !(body instanceof Map)) throw new IllegalArgumentException("Isi permintaan harus objek JSON.");
            @SuppressWarnings("unchecked")
            Map<String, Object> request = body == null ? Map.of() : (Map<String, Object>) body;
            synchronized (this) {
                answer = route(method + " " + path, request, session(exchange));
            }
        } catch (IllegalArgumentException | ClassCastException invalid) {
            answer = fail(400, invalid.getMessage() == null ? "Isi permintaan belum sah." : invalid.getMessage());
        } catch (RuntimeException error) {
            answer = fail(500, "Layanan belum dapat memproses permintaan.");
            error.printStackTrace();
        }
        byte[] bytes = StubJson.write(answer.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (answer.cookie != null) exchange.getResponseHeaders().add("Set-Cookie", answer.cookie);
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try {
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
        System.out.println("[company-service] " + method + " " + path + " -> " + answer.status);
    }

    private Answer route(String call, Map<String, Object> body, Session session) {
        return switch (call) {
            case "POST /api/company-auth/login" -> companyLogin(body);
            case "POST /api/company-auth/request" -> requestCode(body);
            case "POST /api/company-auth/verify" -> verify(body);
            case "GET /api/company-auth/me" -> session == null || session.account == null
                    ? fail(401, "Masuk kembali.") : ok(accountReply(session.account));
            case "GET /api/company-auth/profile" -> session == null || session.account == null
                    ? fail(401, "Masuk kembali.") : ok(profileReply(decide(session.account)));
            case "POST /api/company-auth/profile" -> submitProfile(session, body);
            case "POST /api/company-auth/logout", "POST /api/work/auth/logout", "POST /api/admin/logout" -> logout(session);
            case "GET /api/work/me" -> workUser(session) == null ? fail(401, "Sesi belum masuk.")
                    : ok(object("user", workUser(session)));
            case "GET /api/work/projects" -> projects(workUser(session));
            case "GET /api/work/sites" -> workUser(session) == null ? fail(401, "Sesi belum masuk.")
                    : ok(sitesReply(workUser(session)));
            case "POST /api/work/sites" -> changeSite(workUser(session), body);
            case "POST /api/work/auth/login", "POST /api/work/auth/pic", "POST /api/admin/login" -> legacyLogin(call, body);
            default -> fail(404, "Alamat layanan tidak dikenal.");
        };
    }

    // ----- company sign-in -----

    private Answer companyLogin(Map<String, Object> body) {
        Account account = accounts.get(canonicalEmail(text(body, "email")));
        if (account == null || !account.password.equals(text(body, "password")))
            return fail(400, "Email atau kata sandi belum sesuai.");
        return signIn(account, null, accountReply(account));
    }

    private Answer requestCode(Map<String, Object> body) {
        String email = text(body, "email").trim(), name = text(body, "displayName").trim();
        if (!email.matches(EMAIL_FORM)) return fail(400, "Gunakan email Gmail atau email perusahaan.");
        if (name.length() < 2 || name.length() > 100 || name.matches("(?s).*\\p{Cntrl}.*"))
            return fail(400, "Isi nama lengkap 2\u2013100 karakter.");
        if (accounts.containsKey(canonicalEmail(email)))
            return fail(409, "Email sudah terdaftar. Masuk dengan kata sandi.");
        String id = UUID.randomUUID().toString(), code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        challenges.put(id, new Challenge(email, name, code));
        mailbox.put(canonicalEmail(email), code);
        System.out.println("[company-service] surat ke " + email + ": kode verifikasi " + code);
        return ok(object("ok", true, "challengeId", id));
    }

    private Answer verify(Map<String, Object> body) {
        Challenge challenge = challenges.get(text(body, "challengeId"));
        if (challenge == null || !challenge.code.equals(text(body, "code")))
            return fail(400, "Kode verifikasi salah atau sudah dipakai.");
        String password = text(body, "password");
        if (password.length() < 12 || password.length() > 128)
            return fail(400, "Gunakan kata sandi 12\u2013128 karakter.");
        if (accounts.containsKey(canonicalEmail(challenge.email)))
            return fail(409, "Email sudah terdaftar. Masuk dengan kata sandi.");
        challenges.remove(text(body, "challengeId"));
        Account account = addAccount(challenge.email, password, challenge.displayName, false,
                "approved", registrationSite);
        return signIn(account, null, accountReply(account));
    }

    private Account addAccount(String email, String password, String displayName, boolean owner,
                               String status, String site) {
        String key = canonicalEmail(email);
        if (!email.matches(EMAIL_FORM) || accounts.containsKey(key))
            throw new IllegalArgumentException("Email akun ganda atau belum sah: " + email);
        Account account = new Account();
        account.id = UUID.nameUUIDFromBytes(("account:" + key).getBytes(StandardCharsets.UTF_8)).toString();
        account.workUserId = UUID.nameUUIDFromBytes(("work-user:" + key).getBytes(StandardCharsets.UTF_8)).toString();
        account.email = email;
        account.password = password;
        account.displayName = displayName;
        account.owner = owner;
        account.status = status;
        account.site = site;
        accounts.put(key, account);
        return account;
    }

    private Map<String, Object> accountReply(Account account) {
        boolean approved = account.status.equals("approved");
        Map<String, Object> reply = object("ok", true, "account", object("id", account.id,
                "status", account.status, "displayName", account.displayName, "email", account.email,
                "isOwner", account.owner, "portals", object("workspace", approved)));
        if (approved) reply.put("user", companyUser(account));
        return reply;
    }

    private Map<String, Object> companyUser(Account account) {
        List<Object> scopes = account.owner ? List.of()
                : List.of(object("category", category(account.site), "site", account.site));
        return object("id", account.workUserId, "email", account.email,
                "displayName", account.displayName, "role", account.owner ? "admin" : "pic",
                "shared", false, "companyVerified", true, "isOwner", account.owner,
                "portals", object("workspace", true), "scopes", scopes);
    }

    private Map<String, Object> profileReply(Account account) {
        boolean approved = account.status.equals("approved");
        boolean manager = approved && account.owner;
        boolean workerAuthorized = approved && account.profile != null
                && "approved".equals(account.profile.get("status"));
        TreeSet<String> allowed = new TreeSet<>();
        if (manager) {
            for (Map<String, Object> site : sites.values())
                if (Boolean.TRUE.equals(site.get("active"))) allowed.add((String) site.get("key"));
        }
        if (workerAuthorized) allowed.add((String) account.profile.get("site"));
        return object("schema", 1, "accountId", account.id, "accountStatus", account.status,
                "fullName", account.displayName, "manager", manager,
                "authorized", manager || workerAuthorized, "workerAuthorized", workerAuthorized,
                "allowedSites", new ArrayList<Object>(allowed),
                "profile", account.profile == null ? StubJson.NULL : account.profile);
    }

    @SuppressWarnings("unchecked")
    private Answer submitProfile(Session session, Map<String, Object> body) {
        if (session == null || session.account == null) return fail(401, "Masuk kembali.");
        Account account = session.account;
        String operation = text(body, "operationId");
        if (!operation.matches(UUID_FORM) || !(body.get("schema") instanceof Number schema)
                || schema.intValue() != 1 || !(body.get("expectedRevision") instanceof Number expected))
            return fail(400, "Pengajuan profil belum lengkap.");
        // The same operationId again is a retry of the stored submission, not a new one.
        if (operation.equals(account.profileOperation)) {
            return account.profileRequest.equals(StubJson.canonical(body)) ? ok(profileReply(account))
                    : fail(409, "Identitas pengajuan sudah dipakai untuk isian lain.");
        }
        long revision = account.profile == null ? 0 : ((Number) account.profile.get("revision")).longValue();
        if (expected.longValue() != revision)
            return fail(409, "Profil sudah berubah. Periksa status pengajuan lalu ajukan kembali.");
        String nik = text(body, "nik"), desk = text(body, "requestedJobDesk");
        if (!nik.matches("[A-Z0-9][A-Z0-9._/-]{0,39}") || !JOBS.contains(desk))
            return fail(400, "NIK atau jabatan yang diajukan belum sah.");
        Map<String, Object> selfie = (Map<String, Object>) body.get("selfie");
        if (!validSelfie(selfie)) return fail(400, "Selfie profil belum sah.");
        Map<String, Object> project = null;
        for (Map<String, Object> item : projects) {
            if (project == null && account.site.equals(item.get("site")) && "active".equals(item.get("status"))
                    && category(account.site).equals(item.get("category"))) project = item;
        }
        if (project == null) return fail(409, "Belum ada proyek aktif untuk lokasi " + account.site + ".");
        String now = Instant.now().toString();
        Object workerId = account.profile == null ? UUID.randomUUID().toString() : account.profile.get("workerId");
        account.profile = object("revision", revision + 1, "status", "pending",
                "fullName", account.displayName, "nik", nik, "requestedJobDesk", desk, "selfie", selfie,
                "approvedJobDesk", "", "workerId", workerId, "assignmentId", UUID.randomUUID().toString(),
                "projectId", project.get("id"), "site", account.site, "workerCode", nik,
                "submittedAt", now, "updatedAt", now, "decisionReason", "");
        account.profileOperation = operation;
        account.profileRequest = StubJson.canonical(body);
        return ok(profileReply(account));
    }

    /** The manager's decision, a plain stand-in rule: the status check after a submission approves it. */
    private Account decide(Account account) {
        if (account.profile != null && "pending".equals(account.profile.get("status"))) {
            account.profile.putAll(object("revision", ((Number) account.profile.get("revision")).longValue() + 1,
                    "status", "approved", "approvedJobDesk", account.profile.get("requestedJobDesk"),
                    "updatedAt", Instant.now().toString()));
        }
        return account;
    }

    private static boolean validSelfie(Map<String, Object> selfie) {
        if (selfie == null || !selfie.keySet().equals(Set.of("dataUrl", "capturedAt", "acquisition",
                "captureRole", "cameraFacing"))
                || !"camera".equals(selfie.get("acquisition")) || !"selfie".equals(selfie.get("captureRole"))
                || !"front".equals(selfie.get("cameraFacing"))
                || !(selfie.get("dataUrl") instanceof String url) || url.length() > 140000
                || !url.startsWith("data:image/jpeg;base64,")
                || !(selfie.get("capturedAt") instanceof String capturedAt)) return false;
        try {
            Instant.parse(capturedAt);
            byte[] jpeg = Base64.getDecoder().decode(url.substring(23));
            return jpeg.length >= 4 && jpeg.length <= 100 * 1024 && (jpeg[0] & 0xff) == 0xff
                    && (jpeg[1] & 0xff) == 0xd8 && (jpeg[jpeg.length - 2] & 0xff) == 0xff
                    && (jpeg[jpeg.length - 1] & 0xff) == 0xd9;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    // ----- sessions -----

    private Answer signIn(Account account, Map<String, Object> legacyUser, Map<String, Object> reply) {
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        StringBuilder token = new StringBuilder();
        for (byte b : secret) token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        sessions.put(token.toString(), new Session(account, legacyUser,
                System.currentTimeMillis() + SESSION_SECONDS * 1000L));
        return new Answer(200, reply, "dm_company=" + token + "; Path=/; Max-Age=" + SESSION_SECONDS
                + "; Secure; HttpOnly");
    }

    private Session session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length < 2 || !parts[0].equals("dm_company")) continue;
                Session found = sessions.get(parts[1].replace("\"", ""));
                if (found != null && found.expiresAt > System.currentTimeMillis()) return found;
            }
        }
        return null;
    }

    /** Ends the presented session, if any; logging out twice is still a success. */
    private Answer logout(Session session) {
        sessions.values().remove(session);
        return new Answer(200, object("ok", true), "dm_company=; Path=/; Max-Age=0; Secure; HttpOnly");
    }

    private Map<String, Object> workUser(Session session) {
        if (session == null) return null;
        if (session.legacyUser != null) return session.legacyUser;
        return session.account.status.equals("approved") ? companyUser(session.account) : null;
    }

    @SuppressWarnings("unchecked")
    private Answer legacyLogin(String call, Map<String, Object> body) {
        String password = text(body, "password");
        Map<String, Object> user = null;
        if (call.endsWith("/api/admin/login") && password.equals(legacy.get("adminPassword"))) {
            user = object("id", "legacy-admin", "username", "admin", "displayName", "Admin kantor",
                    "role", "admin", "scopes", List.of());
        } else if (call.endsWith("/api/work/auth/pic") && password.equals(legacy.get("picPassword"))) {
            user = object("id", "legacy-pic", "username", "pic", "displayName", "PIC bersama", "role", "pic",
                    "shared", true, "scopes", List.of(object("category", "infrastruktur", "site", "*"),
                            object("category", "sparepart-mekanik", "site", "*")));
        } else if (call.endsWith("/api/work/auth/login")) {
            for (Object item : (List<Object>) legacy.getOrDefault("users", List.of())) {
                Map<String, Object> row = (Map<String, Object>) item;
                if (!row.get("username").equals(text(body, "username")) || !row.get("password").equals(password)) continue;
                String site = (String) row.get("site");
                user = object("id", "legacy-user-" + row.get("username"), "username", row.get("username"),
                        "displayName", row.get("displayName"), "role", row.get("role"),
                        "scopes", "admin".equals(row.get("role")) ? List.of()
                                : List.of(object("category", category(site), "site", site)));
            }
        }
        if (user == null) return fail(400, "Nama pengguna atau kata sandi belum sesuai.");
        user.put("companyVerified", false);
        user.putIfAbsent("shared", false);
        user.put("portals", object("workspace", true));
        return signIn(null, user, object("ok", true, "user", user));
    }

    // ----- projects and sites -----

    @SuppressWarnings("unchecked")
    private Answer projects(Map<String, Object> user) {
        if (user == null) return fail(401, "Sesi belum masuk.");
        List<Object> visible = new ArrayList<>();
        for (Map<String, Object> project : projects) {
            boolean allowed = user.get("role").equals("admin");
            for (Object scope : (List<Object>) user.get("scopes")) {
                Map<String, Object> item = (Map<String, Object>) scope;
                allowed |= item.get("category").equals(project.get("category"))
                        && (item.get("site").equals(project.get("site")) || item.get("site").equals("*"));
            }
            if (allowed) visible.add(project);
        }
        return ok(object("projects", visible));
    }

    private Map<String, Object> sitesReply(Map<String, Object> user) {
        return object("schema", 1, "revision", siteRevision, "sites", new ArrayList<Object>(sites.values()),
                "actorId", user.get("id"), "canManage", siteOwner(user));
    }

    private static boolean siteOwner(Map<String, Object> user) {
        return Boolean.TRUE.equals(user.get("companyVerified")) && Boolean.TRUE.equals(user.get("isOwner"))
                && !Boolean.TRUE.equals(user.get("shared")) && "admin".equals(user.get("role"));
    }

    private Answer changeSite(Map<String, Object> user, Map<String, Object> body) {
        if (user == null) return fail(401, "Sesi belum masuk.");
        if (!siteOwner(user)) return fail(403, "Hanya pengelola perusahaan yang boleh mengubah lokasi.");
        String operation = text(body, "operationId"), action = text(body, "action");
        if (!operation.matches(UUID_FORM) || !List.of("create", "remove", "restore").contains(action)
                || !(body.get("expectedRevision") instanceof Number expected))
            return fail(400, "Perubahan lokasi belum lengkap.");
        SiteOperation done = siteOperations.get(operation);
        if (done != null) {
            if (!done.request.equals(StubJson.canonical(body)))
                return fail(409, "Identitas perubahan sudah dipakai untuk rincian lain.");
            Map<String, Object> reply = sitesReply(user);
            reply.put("mutation", done.mutation);
            return ok(reply);
        }
        if (expected.longValue() != siteRevision)
            return fail(409, "Daftar lokasi berubah. Perbarui daftar lalu tinjau ulang.");
        String key = siteKey(text(body, action.equals("create") ? "name" : "key"));
        Map<String, Object> site = sites.get(key);
        if (action.equals("create") ? site != null
                : site == null || action.equals("remove") != Boolean.TRUE.equals(site.get("active")))
            return fail(409, "Lokasi sudah tersedia atau statusnya berubah.");
        siteRevision++;
        if (site == null) {
            site = object("key", key, "label", Normalizer.normalize(text(body, "name"), Normalizer.Form.NFKC)
                    .trim().replaceAll("\\s+", " "), "active", true, "revision", siteRevision);
            sites.put(key, site);
        }
        site.put("active", !action.equals("remove"));
        site.put("revision", siteRevision);
        Map<String, Object> mutation = object("id", operation, "action", action, "key", key,
                "revision", siteRevision);
        siteOperations.put(operation, new SiteOperation(StubJson.canonical(body), mutation));
        Map<String, Object> reply = sitesReply(user);
        reply.put("mutation", mutation);
        return ok(reply);
    }

    /** The site key rule the app uses (NativeSites.key). */
    private static String siteKey(String label) {
        String cleaned = Normalizer.normalize(label, Normalizer.Form.NFKC).trim().replaceAll("\\s+", " ");
        if (cleaned.codePoints().anyMatch(value -> Character.getType(value) == Character.CONTROL
                || Character.getType(value) == Character.FORMAT))
            throw new IllegalArgumentException("Periksa nama lokasi.");
        String key = cleaned.toUpperCase(Locale.ROOT);
        if (!key.matches("[\\p{L}\\p{N}][\\p{L}\\p{N} .()_-]{0,79}"))
            throw new IllegalArgumentException("Nama lokasi memakai maksimal 80 huruf, angka, spasi, titik, kurung, - atau _.");
        return key;
    }

    private static String category(String site) {
        return site.equals(WAREHOUSE) ? "sparepart-mekanik" : "infrastruktur";
    }

    // ----- for the stand-ins beside this one -----

    /** The work user of this request's session, as /api/work/me gives it; null when signed out. */
    Map<String, Object> workUser(HttpExchange exchange) { return workUser(session(exchange)); }

    /** The project with this id among those /api/work/projects lists for the user, or null. */
    @SuppressWarnings("unchecked")
    Map<String, Object> project(Map<String, Object> user, String id) {
        for (Object item : (List<Object>) projects(user).body.get("projects"))
            if (((Map<String, Object>) item).get("id").equals(id)) return (Map<String, Object>) item;
        return null;
    }

    /** The approved worker profiles: {userId, operationId (of the submission), profile}. */
    List<Map<String, Object>> workers() {
        List<Map<String, Object>> workers = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account.profile != null && "approved".equals(account.profile.get("status")))
                workers.add(object("userId", account.workUserId, "operationId", account.profileOperation,
                        "profile", account.profile));
        }
        return workers;
    }

    /** The company account id of this request's session (the site tour's accountId), or null. */
    String accountId(HttpExchange exchange) {
        Session session = session(exchange);
        return session == null || session.account == null ? null : session.account.id;
    }

    /** The seeded projects, and the site catalogue rows (key, label, active, revision). */
    List<Map<String, Object>> projectList() { return projects; }

    List<Map<String, Object>> siteList() { return new ArrayList<>(sites.values()); }

    // ----- small helpers -----

    /** Dotted and plus-tag Gmail spellings name one account, as the app's canonicalCompanyAccount. */
    private static String canonicalEmail(String value) {
        String email = value.trim().toLowerCase(Locale.ROOT);
        if (email.equals("info@company.example")) return email;
        String[] parts = email.split("@", -1);
        if (parts.length != 2 || !List.of("gmail.com", "googlemail.com").contains(parts[1]))
            throw new IllegalArgumentException("Gunakan email akun perusahaan yang terdaftar.");
        return parts[0].split("\\+", -1)[0].replace(".", "") + "@gmail.com";
    }

    private static String text(Map<String, Object> body, String key) {
        if (!(body.get(key) instanceof String value)) throw new IllegalArgumentException("Isian " + key + " diperlukan.");
        return value;
    }

    private static Map<String, Object> object(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) result.put((String) pairs[index], pairs[index + 1]);
        return result;
    }

    private static Answer ok(Map<String, Object> body) { return new Answer(200, body, null); }

    private static Answer fail(int status, String message) {
        return new Answer(status, object("error", message), null);
    }
}
