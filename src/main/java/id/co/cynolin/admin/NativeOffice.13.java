package id.co.cynolin.admin;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOffice {
  private volatile String base = "";

  /** A submission whose outcome on the server cannot be confirmed from the response. */
  static final class UncertainResponse extends IOException {

    /**
     * One of "empty", "truncated" or "network", as set in Https.request.
     */
    final String reason;

    UncertainResponse(String reason, String message, Throwable cause) {

      super(message, cause);
      this.reason = reason;

    }

  }

  interface Transport {

    /**
     * By default closing only clears session state; Https overrides it to also stop further use.
     */
    default void close() {

      clear();

    }

    /**
     * The default does nothing, for transports that keep no per-account cookies.
     */
    default void commitAccount(String accountId) throws Exception { }

    Reply request(

        String serviceOrigin,
        String method,
        String apiPath,
        JSONObject body,
        Map<String, String> headers,
        int maximumResponseBytes

    ) throws Exception;

    void clear();

  }

  static final class Reply { final int status; final JSONObject body;

    Reply(int status, JSONObject body) { this.status = status; this.body = body; }

  }

  /**
   * Raised when the service origin or the device's active account no longer matches what this
   * transport was created for.
   */
  static final class AccountDenied extends IllegalStateException {

    AccountDenied(String message) { super(message); }

  }

  /** A JSON failure for a response whose HTTP status is known. */
  private static final class KnownStatusJson extends JSONException {

    final int status;

    KnownStatusJson(int status, JSONException cause) {

      super(cause.getMessage());
      this.status = status;
      initCause(cause);

    }

  }

  static final class Https implements Transport {
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private final Object cookieWriteLock = new Object();
    private final Context accountContext;
    private final String accountServiceOrigin;
    private String restoredOrigin = "";
    private String ownedAccount = "";
    private boolean uncommittedCompanySession;
    private volatile HttpsURLConnection active;
    private volatile boolean stopped;

    /**
     * With no context there are no account checks and cookies are never persisted.
     */
    Https() { accountContext = null; accountServiceOrigin = ""; }

    /**
     * Binds this transport to the origin and active account at construction; later changes to
     * either are refused in restoreAccount.
     */
    Https(Context context) {

      accountContext = NativeAccountStorage.base(context);
      accountServiceOrigin = NativeAccountStorage.serviceOrigin(accountContext);
      ownedAccount = NativeAccountStorage.activeAccountId(accountContext);

    }

    private void restoreAccount(String serviceOrigin, String method, String path) throws Exception {

      if (accountContext == null) return;
      synchronized (cookieWriteLock) {

        require(!stopped, "Pemeriksaan layanan sudah ditutup.");
        if (!serviceOrigin.equals(accountServiceOrigin)
            || !accountServiceOrigin.equals(NativeAccountStorage.serviceOrigin(accountContext))) {

          throw new AccountDenied("Alamat akun telah berubah. Buka kembali aplikasi.");

        }
        if (!ownedAccount.equals(NativeAccountStorage.activeAccountId(accountContext))) {

          throw new AccountDenied("Akun di perangkat telah berubah. Buka ruang kerja akun yang aktif.");

        }
        // A login or verify POST starts a new company session, so the previous account's stored
        // cookies must not be restored or overwritten until commitAccount.
        if (method.equals("POST")
            && (path.equals("/api/company-auth/login") || path.equals("/api/company-auth/verify"))) {

          uncommittedCompanySession = true;

        }
        // Cookies are reloaded only when the origin changes, and the store is emptied first so
        // cookies from another origin are not sent.
        if (!restoredOrigin.equals(serviceOrigin)) {

          cookies.getCookieStore().removeAll();
          if (!uncommittedCompanySession) {

            NativeAccountCookies.restore(accountContext, serviceOrigin, cookies);

          }
          restoredOrigin = serviceOrigin;

        }

      }

    }

    public void clear() {

      synchronized (cookieWriteLock) {

        cookies.getCookieStore().removeAll();
        restoredOrigin = "";
        uncommittedCompanySession = false;
        if (accountContext != null && !stopped) {

          String activeId = NativeAccountStorage.activeAccountId(accountContext);
          // Persisted cookies are wiped only if no account is active or this transport still owns
          // it, so a stale transport cannot erase a newer account's cookies.
          if (activeId.isEmpty() || activeId.equals(ownedAccount)) {

            NativeAccountCookies.clear(accountContext);
            ownedAccount = activeId;

          }

        }

      }

    }

    public void commitAccount(String accountId) throws Exception {

      if (accountContext == null) return;
      synchronized (cookieWriteLock) {

        // A different account is accepted only right after a login or verify; otherwise the id
        // must be the one already owned.
        require(
            !stopped
                && NativeAccountStorage.accountId(accountId)
                && accountId.equals(NativeAccountStorage.activeAccountId(accountContext))
                && (uncommittedCompanySession || ownedAccount.equals(accountId)),
            "Akun sesi berubah sebelum dikonfirmasi.");
        ownedAccount = accountId;

        NativeAccountCookies.save(accountContext, restoredOrigin, cookies, accountId);
        uncommittedCompanySession = false;

      }

    }

    public void close() {

      synchronized (cookieWriteLock) {

        // Set under the lock so no request can save cookies after close; the disconnect stays
        // outside it to interrupt a blocked read.
        stopped = true;
        cookies.getCookieStore().removeAll();

      }
      HttpsURLConnection current = active;
      if (current != null) current.disconnect();

    }

    public Reply request(

        String serviceOrigin,
        String method,
        String apiPath,
        JSONObject body,
        Map<String, String> headers,
        int maximumResponseBytes

    ) throws Exception {

      require(!stopped, "Pemeriksaan layanan sudah ditutup.");
      restoreAccount(serviceOrigin, method, apiPath);

      URI uri = URI.create(origin(serviceOrigin) + apiPath);
      require(apiPath.startsWith("/api/") && !apiPath.contains("\\")
          && !apiPath.contains("\r") && !apiPath.contains("\n"), "Alamat layanan tidak sah.");
      HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
      // Published before checking stopped, so a concurrent close either disconnects this
      // connection or is seen here.
      active = connection;
      if (stopped) {

        connection.disconnect();
        throw new IOException("Pemeriksaan layanan dibatalkan.");

      }
      // Redirects are not followed; any 3xx reply is rejected after the status is read.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20_000);
      connection.setReadTimeout(20_000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      connection.setRequestProperty("Origin", serviceOrigin);
      connection.setRequestProperty("Sec-Fetch-Site", "same-origin");
      // The CookieManager is not installed as the default handler, so cookies are attached by
      // hand.
      for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Map.of()).entrySet()) {

        for (String value : cookie.getValue()) connection.addRequestProperty(cookie.getKey(), value);

      }
      for (Map.Entry<String, String> header : headers.entrySet()) {

        connection.setRequestProperty(header.getKey(), header.getValue());

      }
      // Only this POST reports unknown outcomes as UncertainResponse instead of ordinary failures.
      boolean idempotentMutation = "POST".equals(method)
          && apiPath.equals("/api/work/infrastructure-daily-reports");
      try {

        int status = -1;
        try {

          if (body != null) {

            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // 16_777_216 bytes is 16 MiB.
            require(bytes.length <= 16_777_216, "Paket melampaui batas layanan 16 MiB.");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }

          }
          status = connection.getResponseCode();
          require(!stopped, "Pemeriksaan layanan dibatalkan.");
          require(status < 300 || status >= 400, "Layanan mengalihkan alamat. Periksa alamat resmi sebelum masuk lagi.");
          // Returned before cookies are stored, so Set-Cookie headers on 401 or 403 replies are
          // never saved.
          if (status == 401 || status == 403) {

            return new Reply(status, o("message",
                "Sesi atau cakupan layanan tidak berlaku. Masuk kembali; catatan offline tetap tersedia."));

          }
          cookies.put(uri, connection.getHeaderFields());
          // Version 0 keeps the Cookie header in the plain name=value form.
          for (HttpCookie cookie : cookies.getCookieStore().getCookies()) cookie.setVersion(0);
          if (accountContext != null) {

            synchronized (cookieWriteLock) {

              require(!stopped, "Pemeriksaan layanan dibatalkan.");
              if (!uncommittedCompanySession && NativeAccountStorage.accountId(ownedAccount)) {

                NativeAccountCookies.save(accountContext, serviceOrigin, cookies, ownedAccount);

              }

            }

          }
          // An unknown length is -1 and passes this check; the read loop still enforces the limit.
          long advertisedLength = connection.getContentLengthLong();
          require(advertisedLength <= maximumResponseBytes, "Jawaban layanan terlalu besar.");
          InputStream raw = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
          if (raw == null && idempotentMutation && status >= 200 && status < 300) {

            throw new UncertainResponse("empty", "Jawaban pengiriman kosong.", null);

          }
          if (raw == null && idempotentMutation && status == 409) {

            return new Reply(409, o("message",
                "Versi laporan berbeda dari server. Periksa konflik bersama pengelola."));

          }
          require(raw != null, "Layanan belum memberikan jawaban yang dapat dibaca.");
          ByteArrayOutputStream response = new ByteArrayOutputStream();
          try (InputStream input = raw) {

            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {

              // Checked before writing, so the buffer never exceeds maximumResponseBytes.
              require(response.size() + count <= maximumResponseBytes, "Jawaban layanan terlalu besar.");
              response.write(buffer, 0, count);

            }

          }
          String raw_text = response.toString(StandardCharsets.UTF_8.name());
          if (idempotentMutation && status >= 200 && status < 300) {
            // A body shorter than the declared Content-Length means the report may or may not have
            // been stored.
            if (advertisedLength >= 0L && response.size() != advertisedLength) {

              throw new UncertainResponse("truncated", "Jawaban pengiriman terputus sebelum lengkap.", null);

            }
            if (raw_text.isBlank()) {

              throw new UncertainResponse("empty", "Jawaban pengiriman kosong.", null);

            }

          }
          try {

            return new Reply(status, parseResponse(raw_text));

          } catch (JSONException parseFailure) {

            if (idempotentMutation && status == 409) {

              throw new KnownStatusJson(409, parseFailure);

            }
            throw parseFailure;

          }

        } catch (IOException exception) {

          // A read failure after a 409 still reports the conflict, keeping the failure text as
          // technicalMessage.
          if (idempotentMutation && status == 409) {

            return new Reply(409, o("message",
                "Versi laporan berbeda dari server. Periksa konflik bersama pengelola.",
                "technicalMessage", String.valueOf(exception.getMessage())));

          }
          // A status below zero means the failure came before any response, so the submission's
          // fate is unknown. Failures after close are not treated as uncertain.
          if (idempotentMutation && (status < 0 || status >= 200 && status < 300) && !stopped && networkFailure(exception)) {

            throw exception instanceof UncertainResponse
                ? (UncertainResponse) exception
                : new UncertainResponse("network", exception.getMessage(), exception);

          }
          throw exception;

        } catch (RuntimeException invalidJson) {

          if (idempotentMutation && status == 409) {

            // Keeps the 409 status when a conflict reply cannot be parsed.
            throw new KnownStatusJson(409, new JSONException(invalidJson.getMessage() == null
                ? "Jawaban konflik belum dapat dibaca." : invalidJson.getMessage()));

          }
          throw invalidJson;

        }

      } finally {

        // Cleared before disconnecting so close does not act on a finished connection.
        active = null;
        connection.disconnect();

      }

    }

  }

  private record ConfirmationCandidate(JSONObject queue, boolean blocked) { }

  private static final class AlignmentHeadChanged extends Exception {

    final JSONObject receipt;

    AlignmentHeadChanged(JSONObject receipt, String message) {

      super(message);
      this.receipt = NativeJson.copy(receipt);

    }

  }

}
