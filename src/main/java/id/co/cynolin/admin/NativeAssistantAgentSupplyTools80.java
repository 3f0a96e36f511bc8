/*
 * Prepares, reviews and saves an assistant-made transfer (DO) draft from one fixed source site, in
 * three calls that must run in order: prepare, review, commit. prepare normalizes the arguments
 * and projects form fields, warnings and, once every required field is filled, a transfer body
 * from the current stock ledgers. It stores that result as a "prepared" marker in account-secure
 * storage under a namespace built from the scope and operation id. review and commit accept only a
 * prepared object that equals this stored marker and still carries a matching reviewHash. commit
 * projects again, refuses any change in sources or body, and saves under a record id derived from
 * the account and operation, so a repeated commit returns the saved draft instead of making a
 * second one.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prepares, reviews and saves assistant draft DOs from Gudang Kantor (Karangan)
 * to another active site. The assistant supplies the target, item lines and
 * quantities; validation, stock checks and draft creation stay in this tool.
 */
final class NativeAssistantAgentSupplyTools80 {
  private NativeAssistantAgentSupplyTools80() { }

  private static final String TOOL = "supply.do";
  private static final String ROUTE = "supply:transfer-edit:new";
  /**
   * Key in the saved body that holds the tool name, operation id and scope fingerprint, tying a
   * stored draft back to the step that made it.
   */
  private static final String MARKER = "assistantAgentOperation";
  /**
   * Caps only the stock entries shown as choices; sources beyond this count stay selectable by id
   * through sourcesByValue in project.
   */
  private static final int MAX_CHOICES = 200;
  /**
   * Upper bound in UTF-8 bytes (262144) on the serialized prepared object before it is stored.
   */
  private static final int MAX_PREPARED = 256 * 1024;
  /**
   * Whitelist for args(): any other incoming key rejects the whole input.
   */
  private static final Set<String> ARG_KEYS = argKeys();

  private static String lineKey(String base, int index) { return base + (index == 1 ? "" : index); }

  /**
   * Eight header keys plus a stock id and a quantity key for each of five lines, 18 keys in total,
   * returned as an immutable set.
   */
  private static Set<String> argKeys() {
    HashSet<String> keys = new HashSet<>(Set.of("targetSite", "date", "reference",
        "itemCount", "driver", "vehicle", "notes", "photos"));
    for (int index = 1; index <= 5; index++) {
      keys.add(lineKey("sourceStockId", index));
      keys.add(lineKey("quantity", index));
    }
    return Set.copyOf(keys);
  }

  static boolean supported(String toolName) { return TOOL.equals(toolName); }

  /**
   * Thrown by commit when the first projection fails or no longer matches the prepared one, before
   * any marker or record is written; it keeps the operation id so the same step can be reviewed
   * again.
   */
  static final class Changed extends IllegalStateException
      implements NativeAssistantAgentSession.UnwrittenProof {
    private final String operation;
    Changed(String operation, String detail) { super(detail); this.operation = operation; }
    @Override public String operationId() { return operation; }
  }

  private static JSONObject pairs(Object... pairs) { return NativeSupply.obj(pairs); }
  private static void put(JSONObject object, String key, Object value) {
    NativeJson.put(object, key, value);
  }
  /**
   * Every validation failure becomes an IllegalStateException whose message is the user-facing
   * text.
   */
  private static void need(boolean ok, String detail) {
    if (!ok) throw new IllegalStateException(detail);
  }
  /**
   * Null gives an empty string; otherwise trailing zeros are dropped and plain notation is kept,
   * e.g. 1.2500 gives "1.25" and 100 gives "100", not "1E+2".
   */
  private static String number(BigDecimal value) {
    return value == null ? "" : value.stripTrailingZeros().toPlainString();
  }
  /**
   * Name-based UUID over a fixed prefix, the scope's accountId and the operation id, so the same
   * account and operation always map to the same record id; receipt recomputes it to detect edits.
   */
  private static String id(JSONObject scope, String operation) {
    return UUID.nameUUIDFromBytes(("delta-agent-supply-do-v1:"
        + scope.optString("accountId") + ":" + operation)
        .getBytes(StandardCharsets.UTF_8)).toString();
  }
  /**
   * Deterministic line id per operation and stock id; project lets each stock id appear once, so
   * ids are unique within one draft.
   */
  private static String lineId(String operation, String stockId) {
    return UUID.nameUUIDFromBytes(("delta-agent-supply-do-line-v1:"
        + operation + ":" + stockId).getBytes(StandardCharsets.UTF_8)).toString();
  }
  /**
   * The route check comes first, then the active site must be the fixed source site and the job
   * desk one of the four listed roles.
   */
  private static void access(NativeFeatureHost host) {
    NativeAssistantAgentTools.requireRoute(host, ROUTE, true);
    need("GUDANG KANTOR (KARANGAN)".equals(host.site())
            && Set.of("warehouse", "pic", "admin", "leadership").contains(host.jobDesk()),
        "DO dibuat dari Gudang Kantor (Karangan) dengan tugas Gudang atau pengawas. "
            + "Pilih ruang kerja itu secara langsung terlebih dahulu.");
  }

  /**
   * Turns raw assistant input into a complete, string-valued argument object; prepare and the
   * already-started check both run it, so equal inputs compare equal canonically.
   */
  private static JSONObject args(JSONObject source) {
    // A null source fails here; the limit applies to the whole serialized input (12000 UTF-8
    // bytes).
    need(source != null && source.toString().getBytes(StandardCharsets.UTF_8).length
            <= 12000,
        "Isian DO terlalu besar.");
    JSONObject out = new JSONObject();
    for (Iterator<String> keys = source.keys(); keys.hasNext();) {
      String key = keys.next();
      need(ARG_KEYS.contains(key), "Ada isian DO yang belum didukung. "
          + "Gunakan rincian yang tersedia.");
      Object raw = source.opt(key); Object value;
      // Photos must arrive as a JSON array of at most two entries; their content is checked later
      // in project.
      if ("photos".equals(key)) {
        need(raw instanceof JSONArray && ((JSONArray) raw).length() <= 2,
            "Maksimal dua foto asli untuk draf DO.");
        value = NativeSupply.array((JSONArray) raw);
      } else {
        // && binds tighter than ||, so strings are accepted for every key and numbers only for the
        // quantity keys and itemCount; a number such as 2.5 becomes the text "2.5".
        need(raw instanceof String || (key.startsWith("quantity") || "itemCount".equals(key))
                && raw instanceof Number,
            "Isi DO memakai pilihan atau teks yang sebenarnya.");
        String cleaned = NativeRules.clean(String.valueOf(raw));
        // Cleaned text is limited to 2000 characters and may hold no control characters other than
        // newline and tab.
        need(cleaned.length() <= 2000
                && !cleaned.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
            "Isian DO terlalu panjang atau belum sah.");
        value = cleaned;
      }
      put(out, key, value);
    }
    // Absent keys are filled with "" (or an empty array for photos), so later code only has to
    // test for blank values.
    for (String key : ARG_KEYS) {
      if (!out.has(key)) put(out, key, "photos".equals(key) ? new JSONArray() : "");
    }
    // A blank date is allowed here and reported as missing by project; a given date must be valid,
    // must not be in year 0000, and must not sort after today() when compared as strings.
    if (!out.optString("date").isBlank()) {
      need(NativeRules.validDate(out.optString("date"))
              && !out.optString("date").startsWith("0000-")
              && out.optString("date").compareTo(NativeRules.today()) <= 0,
          "Tanggal DO harus sah dan tidak mendatang.");
    }
    // A missing itemCount defaults to one line; the pattern then allows only a single digit 1 to
    // 5, so "6", "05" or "2.0" fail.
    if (out.optString("itemCount").isBlank()) put(out, "itemCount", "1");
    need(out.optString("itemCount").matches("[1-5]"),
        "DO percakapan memuat satu sampai lima jenis barang.");
    int itemCount = Integer.parseInt(out.optString("itemCount"));
    for (int index = 1; index <= 5; index++) {
      String stockKey = lineKey("sourceStockId", index);
      String quantityKey = lineKey("quantity", index);
      // Lines past itemCount must stay empty, e.g. itemCount 2 with quantity3 filled is rejected
      // instead of silently dropped.
      if (index > itemCount) {
        need(out.optString(stockKey).isBlank() && out.optString(quantityKey).isBlank(),
            "Tambah jumlah jenis barang sebelum mengisi barang berikutnya.");
      }
      // Stock ids are 1 to 160 characters and start with a letter or digit.
      if (!out.optString(stockKey).isBlank()) {
        need(out.optString(stockKey).matches(
                "[A-Za-z0-9][A-Za-z0-9._:@~/-]{0,159}"),
            "Pilih persediaan gudang yang benar.");
      }
      if (!out.optString(quantityKey).isBlank()) {
        // A filled quantity is validated and rewritten to its normalized plain form; a quantity
        // without a stock id passes here and shows up as missing in project.
        put(out, quantityKey, number(quantity(out.optString(quantityKey))));
      }
    }
    return out;
  }

  /**
   * The first check rejects amounts such as "1.250" or "1,250", which could mean 1250 or 1.25;
   * "1.25", "1250" and "0,250" get past it.
   */
  private static BigDecimal quantity(String raw) {
    need(!raw.matches("[1-9][0-9]*[.,][0-9]{3}"),
        "Jumlah itu bisa berarti desimal atau ribuan. Tulis tanpa pemisah ribuan, "
            + "misalnya 1250; untuk desimal tulis 1,25.");
    // Allows 0 or up to 12 digits without a leading zero, plus an optional fraction of 1 to 6
    // digits after "." or ","; signs, "01" and spaces fail.
    need(raw.matches("(?:0|[1-9][0-9]{0,11})(?:[.,][0-9]{1,6})?"),
        "Isi satu jumlah tanpa pemisah ribuan.");
    BigDecimal parsed = NativeRules.quantity(raw);
    // Forms that pass the pattern but equal zero, such as "0" or "0,00", are rejected here.
    need(parsed.signum() > 0, "Jumlah DO harus lebih dari nol.");
    return parsed;
  }

  /**
   * Serializes a stock ledger for the source fingerprint; an unknown opening or balance becomes
   * JSON null, not "", so it stays distinct from a recorded amount.
   */
  private static JSONObject ledger(NativeStock.Ledger ledger) {
    return pairs("opening", ledger.opening == null ? JSONObject.NULL : number(ledger.opening),
        "incoming", number(ledger.incoming), "issued", number(ledger.issued),
        "adjustment", number(ledger.adjustment),
        "balance", ledger.balance() == null ? JSONObject.NULL : number(ledger.balance()),
        "issue", ledger.issue, "entries", ledger.entries,
        "stockBook", ledger.stockBook == null ? JSONObject.NULL : ledger.stockBook,
        "acceptedBook", ledger.acceptedBook == null ? JSONObject.NULL : ledger.acceptedBook);
  }

  /**
   * Form field descriptor whose value is the current normalized argument text, blank when
   * unfilled.
   */
  private static JSONObject field(String key, String label, String type,
                                  boolean required, JSONObject args) {
    return pairs("key", key, "label", label, "type", type, "required", required,
        "value", args.optString(key));
  }

  /**
   * Builds the review form and, once nothing is missing, the transfer body; it is run in prepare
   * and twice in commit, and those results are compared by sourceHash and body. Invalid photos,
   * targets or stock selections throw instead of returning.
   */
  private static JSONObject project(NativeFeatureHost host, JSONObject args,
                                    JSONObject scope, String operation)
      throws Exception {
    NativeStore store = host.store();
    JSONArray fields = new JSONArray(); JSONArray missing = new JSONArray();
    JSONArray warnings = new JSONArray(); JSONArray choices = new JSONArray();
    JSONArray stockChoices = new JSONArray();
    JSONArray photos = args.optJSONArray("photos");
    // Photos are checked again on every projection: each must belong to the current site and still
    // pass evidence validation.
    need(photos != null && photos.length() <= 2, "Daftar foto DO belum sah.");
    for (int index = 0; index < photos.length(); index++) {
      JSONObject photo = photos.optJSONObject(index);
      need(photo != null && host.site().equals(photo.optString("site"))
              && NativeEvidence.valid(store.context(), photo),
          "Foto DO asli belum tersedia atau berubah. Tambahkan kembali melalui "
              + "kamera atau galeri.");
    }
    // Every site key except the source site becomes a target choice; whether the target is active
    // is checked later, only for the chosen one.
    for (String siteId : NativeSites.keys(store, false)) {
      if ("GUDANG KANTOR (KARANGAN)".equals(siteId)) continue;
      choices.put(pairs("id", siteId, "value", siteId,
          "label", NativeSites.label(store, siteId)));
    }
    JSONObject targetField = field("targetSite", "Lokasi tujuan", "choice", true, args);
    put(targetField, "choices", choices); fields.put(targetField);
    fields.put(field("date", "Tanggal DO", "date", true, args));
    fields.put(field("reference", "Nomor atau dasar DO yang sebenarnya", "text", true, args));
    // Ledgers are computed at the DO date, or at today when the date is still blank.
    String date = args.optString("date").isBlank() ? NativeRules.today()
        : args.optString("date");
    JSONArray sourceChoices = NativeWork.stockChoices(store, host.site());
    need(sourceChoices.length() <= 2000,
        "Daftar persediaan terlalu besar. Pilih barang melalui formulir gudang.");
    LinkedHashMap<String, JSONObject> sourcesByValue = new LinkedHashMap<>();
    LinkedHashMap<String, NativeStock.Ledger> ledgers = new LinkedHashMap<>();
    int itemCount = Integer.parseInt(args.optString("itemCount"));
    for (int index = 0; index < sourceChoices.length(); index++) {
      JSONObject choice = sourceChoices.optJSONObject(index);
      JSONObject sourceBody = choice == null ? null : choice.optJSONObject("body");
      // Only saved stock entries of this site without a conflict flag and not hidden by deletion
      // are kept; any other id fails the selection check below.
      if (sourceBody == null
          || !host.site().equals(choice.optString("site"))
          || !"stock".equals(choice.optString("kind"))
          || !"saved".equals(choice.optString("status"))
          || choice.optBoolean("_conflict")
          || sourceBody.optBoolean("_conflict")
          || NativeSparepartDeletion.hidden(store, host.site(), choice.optString("id"))) {
        continue;
      }
      NativeStock.Ledger stockLedger = NativeStock.ledger(store, choice, date);
      // A repeated stock id in the source list fails the whole projection instead of letting one
      // entry replace the other.
      need(!sourcesByValue.containsKey(choice.optString("id")),
          "Identitas persediaan ganda.");
      sourcesByValue.put(choice.optString("id"), choice);
      ledgers.put(choice.optString("id"), stockLedger);
      if (stockChoices.length() < MAX_CHOICES) {
        // Choice labels read like "name · code · balance unit", with the code part left out when
        // blank and a fixed text used when the balance is unknown.
        String stockStatus = stockLedger.balance() == null ? "saldo belum diketahui"
            : number(stockLedger.balance()) + " " + sourceBody.optString("unit");
        stockChoices.put(pairs("id", choice.optString("id"), "value", choice.optString("id"),
            "label", sourceBody.optString("name")
                + (sourceBody.optString("code").isBlank() ? ""
                : " · " + sourceBody.optString("code"))
                + " · " + stockStatus));
      }
    }
    fields.put(field("itemCount", "Jumlah jenis barang (1 sampai 5)", "integer", false, args));
    JSONArray selectedSources = new JSONArray();
    HashSet<String> selectedIds = new HashSet<>();
    // Only lines up to itemCount get fields, so each line's stock and quantity field counts as
    // required.
    for (int index = 1; index <= itemCount; index++) {
      String stockKey = lineKey("sourceStockId", index);
      String quantityKey = lineKey("quantity", index);
      String selectedId = args.optString(stockKey);
      JSONObject source = sourcesByValue.get(selectedId);
      if (!selectedId.isBlank()) {
        // The id must be one of the filtered sources, and HashSet.add returns false on a second
        // use, so picking the same stock on two lines fails.
        need(source != null && selectedIds.add(selectedId),
            "Pilih setiap persediaan gudang satu kali dari barang yang tersedia "
                + "dan tidak berkonflik.");
      }
      JSONObject sourceField = field(stockKey,
          "Barang " + index + " dari persediaan Gudang Karangan", "choice", true, args);
      put(sourceField, "choices", stockChoices); fields.put(sourceField);
      // The unit is shown in the quantity label only once the line's stock is resolved.
      fields.put(field(quantityKey,
          "Jumlah barang " + index + (source == null ? ""
              : " (" + source.optJSONObject("body").optString("unit") + ")"),
          "number", true, args));
      // Each selected source and its ledger go into the source fingerprint, so a balance change
      // between prepare and commit changes sourceHash.
      if (source != null) {
        selectedSources.put(pairs("stock", source,
            "ledger", ledger(ledgers.get(selectedId))));
      }
    }
    fields.put(field("driver", "Nama pembawa (bila sudah diketahui)", "text", false, args));
    fields.put(field("vehicle", "Kendaraan (bila sudah diketahui)", "text", false, args));
    fields.put(field("notes", "Keterangan DO (bila ada)", "multiline", false, args));
    // Blank required fields are listed as missing: target, date, reference and every active stock
    // and quantity line; itemCount, driver, vehicle and notes are optional.
    for (int index = 0; index < fields.length(); index++) {
      JSONObject item = fields.optJSONObject(index);
      if (item.optBoolean("required") && args.optString(item.optString("key")).isBlank()) {
        missing.put(item.optString("key"));
      }
    }
    // A chosen target must resolve to an active site row other than the source; a blank target is
    // left for the missing list.
    JSONObject target = args.optString("targetSite").isBlank()
        ? null : NativeSites.row(store, args.optString("targetSite"));
    need(args.optString("targetSite").isBlank() || (target != null
            && target.optBoolean("active")
            && !"GUDANG KANTOR (KARANGAN)".equals(args.optString("targetSite"))),
        "Pilih lokasi tujuan aktif dari daftar perusahaan, berbeda dari gudang sumber.");
    // Saved transfers with the same normalized reference are only recorded in the fingerprint, not
    // rejected, so a matching DO saved after prepare makes commit fail with a changed source.
    JSONArray sameReferences = new JSONArray();
    NativeSupply supply = new NativeSupply(store);
    JSONArray savedTransfers = supply.list("transfer", host.site());
    need(savedTransfers.length() <= 2000,
        "Daftar DO terlalu besar untuk diperiksa sekaligus.");
    for (int index = 0; index < savedTransfers.length(); index++) {
      JSONObject existing = savedTransfers.optJSONObject(index);
      if (!args.optString("reference").isBlank()
          && NativeStock.norm(args.optString("reference"))
              .equals(NativeStock.norm(existing.optString("reference")))) {
        sameReferences.put(pairs("id", existing.optString("id"),
            "revision", existing.optInt("revision"), "status", existing.optString("status")));
      }
    }
    // Its fingerprint becomes sourceHash: destination row, selected stocks with ledgers,
    // same-reference transfers and photos.
    JSONObject sourceValue = pairs("destination", target == null ? JSONObject.NULL : target,
        "selectedStocks", selectedSources, "references", sameReferences, "photos", photos);
    boolean complete = missing.length() == 0;
    JSONObject body = null; String summary;
    // In this branch every active line has a valid stock and quantity, so the map lookups below
    // are non-null, and target is non-null because targetSite is not missing.
    if (complete) {
      JSONArray itemBodies = new JSONArray();
      StringBuilder sourceSummary = new StringBuilder();
      for (int index = 1; index <= itemCount; index++) {
        String stockId = args.optString(lineKey("sourceStockId", index));
        JSONObject source = sourcesByValue.get(stockId);
        NativeStock.Ledger stockLedger = ledgers.get(stockId);
        BigDecimal itemQuantity = quantity(args.optString(lineKey("quantity", index)));
        // Stock problems are only warnings and canCommit stays true, e.g. a quantity of 15 against
        // a recorded balance of 12 adds the over-balance warning.
        if (stockLedger.balance() == null) {
          warnings.put("Saldo " + source.optJSONObject("body").optString("name")
              + " belum diketahui. Draf tidak menyatakan stok tersedia.");
        } else if (itemQuantity.compareTo(stockLedger.balance()) > 0) {
          warnings.put("Rencana " + source.optJSONObject("body").optString("name")
              + " melebihi saldo tercatat. Penyerahan tetap perlu pemeriksaan saldo.");
        }
        itemBodies.put(pairs("id", lineId(operation, stockId),
            "sourceStockId", stockId, "quantity", number(itemQuantity)));
        sourceSummary.append("\n").append(index).append(". ")
            .append(source.optJSONObject("body").optString("name")).append(" — ")
            .append(number(itemQuantity)).append(" ")
            .append(source.optJSONObject("body").optString("unit"));
      }
      // The body carries the marker with operation id and scope fingerprint; commit compares it
      // canonically with the prepared body.
      body = supply.prepareTransfer(host.site(), pairs(
          "date", args.optString("date"), "reference", args.optString("reference"),
          "targetSite", args.optString("targetSite"), "person", host.person(),
          "jobDesk", host.jobDesk(), "driver", args.optString("driver"),
          "vehicle", args.optString("vehicle"), "notes", args.optString("notes"),
          "photos", NativeSupply.array(photos), "items", itemBodies,
          MARKER, pairs("schema", 1, "tool", TOOL, "operationId", operation,
              "scopeHash", NativeJson.fingerprint(scope))));
      summary = "DO Gudang Kantor (Karangan) → " + target.optString("label")
          + "\nTanggal: " + args.optString("date") + "\nNomor/dasar: "
          + args.optString("reference") + "\nPencatat: " + host.person()
          + sourceSummary + "\nDisimpan sebagai draf. Barang belum diserahkan "
          + "dan stok belum dikurangi.";
      // Optional details are added to the summary only when filled.
      for (String key : List.of("driver", "vehicle", "notes")) {
        if (!args.optString(key).isBlank()) {
          summary += "\n" + (key.equals("driver") ? "Pembawa"
              : key.equals("vehicle") ? "Kendaraan" : "Keterangan")
              + ": " + args.optString(key);
        }
      }
    } else {
      summary = "Lengkapi tujuan, tanggal, dasar DO, persediaan dan jumlah. Tujuan tidak dipilih otomatis.";
    }
    // Warns when the choice list was cut at MAX_CHOICES, since hidden items can still be chosen by
    // id.
    if (sourceChoices.length() > MAX_CHOICES) {
      warnings.put("Pilihan menampilkan maksimal " + MAX_CHOICES
          + " barang. Gunakan formulir gudang bila barang belum terlihat.");
    }
    return pairs("body", body == null ? JSONObject.NULL : body,
        "fields", fields, "missing", missing, "warnings", warnings,
        "sourceHash", NativeJson.fingerprint(sourceValue), "canCommit", complete,
        "summary", summary);
  }

  /**
   * The operation id must pass the same check as an account id; access and scope capture happen
   * before taking the site lock.
   */
  static JSONObject prepare(NativeFeatureHost host, String toolName, JSONObject source,
                            String operation) throws Exception {
    need(supported(toolName) && NativeAccountStorage.accountId(operation),
        "Alat atau identitas langkah DO belum sah.");
    access(host);
    JSONObject scope = NativeAssistantAgentTools.captureScope(host);
    JSONObject args = args(source);
    String namespace = NativeAssistantAgentTools.namespace("supply", scope, operation);
    // The per-site lease object serializes prepare, review and commit for the same store and site;
    // the scope is checked again once the lock is held.
    synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
      NativeAssistantAgentTools.requireScope(host, scope);
      JSONObject marker = NativeAccountSecure.read(host.store().context(), namespace);
      // An existing marker for this namespace must belong to this tool and operation id.
      if (marker != null) {
        JSONObject previous = marker.optJSONObject("prepared");
        need(previous != null && TOOL.equals(previous.optString("tool"))
                && operation.equals(previous.optString("operationId")),
            "Identitas langkah sudah dipakai untuk pekerjaan lain.");
        NativeAssistantAgentTools.requireScope(host, previous.optJSONObject("scope"));
        // A step that was already started or saved is returned as it was prepared.
        if (!marker.optString("state").equals("prepared") || savedProof(host, previous) != null) {
          need(NativeJson.canonical(args).equals(
                  NativeJson.canonical(args(previous.optJSONObject("args")))),
              "Langkah DO sudah dimulai atau selesai. Isian dan nomor operasi dipertahankan.");
          return NativeJson.copy(previous);
        }
      }
      // project runs inside a snapshot over the readable database; checked exceptions are wrapped
      // because the lambda cannot throw them.
      JSONObject projected = NativeLargeText.snapshot(host.store().getReadableDatabase(), () -> {
        try {
          return project(host, args, scope, operation);
        } catch (RuntimeException error) {
          throw error;
        } catch (Exception error) {
          throw new IllegalStateException(error);
        }
      });
      // The prepared object is what review shows and what commit must receive back unchanged;
      // singleItemOnly is true only for itemCount "1".
      JSONObject prepared = pairs("schema", 1, "tool", TOOL, "operationId", operation,
          "recordId", id(scope, operation), "scope", scope, "args", args,
          "body", projected.opt("body"),
          "sourceHash", projected.optString("sourceHash"), "date", args.optString("date"),
          "title", "Simpan draf DO (" + args.optString("itemCount") + " jenis barang)",
          "summary", projected.optString("summary"), "fields", projected.optJSONArray("fields"),
          "missing", projected.optJSONArray("missing"),
          "warnings", projected.optJSONArray("warnings"),
          "canCommit", projected.optBoolean("canCommit"),
          "singleItemOnly", args.optString("itemCount").equals("1"),
          "maxItems", 5);
      // The review hash is computed over the finished prepared object and then stored in it;
      // commit requires the caller's token to equal this hash.
      put(prepared, "reviewHash", NativeAssistantAgentTools.reviewHash(prepared));
      need(prepared.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_PREPARED,
          "Rincian DO terlalu besar. Gunakan formulir gudang.");
      // The scope is checked again just before the marker write, so a scope change during
      // projection stores nothing.
      NativeAssistantAgentTools.requireScope(host, scope);
      NativeAccountSecure.write(host.store().context(), namespace,
          pairs("schema", 1, "state", "prepared", "prepared", prepared));
      return NativeJson.copy(prepared);
    }
  }

  /**
   * Rejects a prepared object that differs from what prepare stored: schema, tool, operation id
   * form, recomputed reviewHash, scope, the recordId derived from scope and operation, and
   * canonical equality with the marker's copy. Returns the marker in any of its three states.
   */
  private static JSONObject receipt(NativeFeatureHost host, JSONObject prepared)
      throws Exception {
    need(prepared != null && prepared.optInt("schema") == 1
        && TOOL.equals(prepared.optString("tool"))
        && NativeAccountStorage.accountId(prepared.optString("operationId"))
        && prepared.optString("reviewHash").equals(NativeAssistantAgentTools.reviewHash(prepared)),
        "Rincian tinjauan DO berubah.");
    NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope"));
    need(id(prepared.optJSONObject("scope"), prepared.optString("operationId"))
        .equals(prepared.optString("recordId")), "Nomor DO tidak sesuai operasi.");
    JSONObject marker = NativeAccountSecure.read(host.store().context(),
        NativeAssistantAgentTools.namespace("supply", prepared.optJSONObject("scope"),
            prepared.optString("operationId")));
    need(marker != null && marker.optInt("schema") == 1
        && Set.of("prepared", "committing", "committed").contains(marker.optString("state"))
        && NativeJson.canonical(prepared).equals(NativeJson.canonical(marker.optJSONObject("prepared"))),
        "Salinan DO yang ditinjau tidak tersedia atau berbeda.");
    return marker;
  }

  /**
   * Read-only view under the site lock: args, body, scope and recordId are left out, and
   * singleItemOnly defaults to true when absent.
   */
  static JSONObject review(NativeFeatureHost host, JSONObject prepared) throws Exception {
    synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
      access(host); receipt(host, prepared);
      return pairs("schema", 1, "tool", TOOL,
          "operationId", prepared.optString("operationId"), "site", host.site(),
          "title", prepared.optString("title"), "summary", prepared.optString("summary"),
          "fields", prepared.optJSONArray("fields"), "missing", prepared.optJSONArray("missing"),
          "warnings", prepared.optJSONArray("warnings"), "canCommit", prepared.optBoolean("canCommit"),
          "singleItemOnly", prepared.optBoolean("singleItemOnly", true),
          "maxItems", 5,
          "reviewHash", prepared.optString("reviewHash"));
    }
  }

  /**
   * A record matches only as revision 1 of a draft transfer with the expected id at the source
   * site, with every key of the prepared body equal canonically; extra keys in the record are
   * ignored.
   */
  private static boolean matches(JSONObject record, JSONObject prepared) {
    if (record == null || record.optInt("revision") != 1
        || !record.optString("id").equals(prepared.optString("recordId"))
        || !"transfer".equals(record.optString("kind"))
        || !"GUDANG KANTOR (KARANGAN)".equals(record.optString("site"))
        || !"draft".equals(record.optString("status"))
        || prepared.optJSONObject("body") == null) return false;
    JSONObject expected = prepared.optJSONObject("body");
    for (Iterator<String> keys = expected.keys(); keys.hasNext();) {
      String key = keys.next();
      if (!NativeJson.canonical(expected.opt(key)).equals(
          NativeJson.canonical(record.opt(key)))) return false;
    }
    return true;
  }

  /**
   * Returns null when no record has the id, the current record when it matches, or a matching
   * history entry (e.g. after a later edit); a record under this id with other content throws so
   * no replacement is made.
   */
  private static JSONObject savedProof(NativeFeatureHost host, JSONObject prepared) {
    NativeSupply supply = new NativeSupply(host.store());
    JSONObject current = supply.get(prepared.optString("recordId"));
    if (current == null) return null;
    if (matches(current, prepared)) return current;
    JSONArray history = supply.history(current.optString("id"));
    for (int index = 0; index < history.length(); index++) {
      JSONObject record = history.optJSONObject(index).optJSONObject("record");
      if (matches(record, prepared)) return record;
    }
    throw new IllegalStateException("Nomor DO sudah dipakai dengan isi berbeda. "
        + "Periksa DO tersimpan; jangan buat pengganti.");
  }

  private static JSONObject result(NativeFeatureHost host, JSONObject prepared,
                                   JSONObject record, boolean idempotent) {
    // The current status is read separately, because the matching record may come from history and
    // have an older status.
    JSONObject current = new NativeSupply(host.store()).get(record.optString("id"));
    return pairs("status", "draft_saved", "tool", TOOL,
        "operationId", prepared.optString("operationId"), "recordId", record.optString("id"),
        "site", record.optString("site"), "targetSite", record.optString("targetSite"),
        "date", record.optString("date"), "revision", record.optInt("revision"),
        "currentStatus", current.optString("status"),
        "route", "supply:transfer:" + record.optString("id"),
        "idempotent", idempotent, "localOnly", true, "noUpload", true, "noDispatch", true);
  }

  /**
   * The token must equal the stored reviewHash and the prepared object must be complete; both are
   * checked before access and the lock.
   */
  static JSONObject commit(NativeFeatureHost host, JSONObject prepared, String token)
      throws Exception {
    need(prepared != null && prepared.optBoolean("canCommit") && token != null
        && token.equals(prepared.optString("reviewHash")),
        "Lengkapi, periksa dan setujui isi draf DO sebelum disimpan.");
    access(host); JSONObject scope = prepared.optJSONObject("scope");
    synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
      receipt(host, prepared);
      // If a matching draft already exists, it is returned with idempotent true and nothing is
      // written.
      JSONObject existing = savedProof(host, prepared);
      if (existing != null) return result(host, prepared, existing, true);
      JSONObject current;
      // The first projection runs outside the transaction; any failure, or a differing hash or
      // body below, becomes Changed with nothing written.
      try {
        current = project(host, prepared.optJSONObject("args"), scope,
            prepared.optString("operationId"));
      } catch (Exception error) {
        throw new Changed(prepared.optString("operationId"),
            error.getMessage() == null
                ? "Sumber DO berubah sebelum penyimpanan. Periksa ulang dengan nomor operasi yang sama."
                : error.getMessage());
      }
      if (!current.optBoolean("canCommit")
          || !current.optString("sourceHash").equals(prepared.optString("sourceHash"))
          || !NativeJson.canonical(current.optJSONObject("body")).equals(
              NativeJson.canonical(prepared.optJSONObject("body")))) {
        throw new Changed(prepared.optString("operationId"),
            "Tujuan atau sumber stok berubah. Langkah ini belum tersimpan; periksa ulang draf dengan nomor operasi yang sama.");
      }
      NativeStore store = host.store(); String namespace = NativeAssistantAgentTools.namespace(
          "supply", scope, prepared.optString("operationId"));
      // The marker becomes "committing" before the database write, so a later prepare for this
      // operation returns the stored step instead of re-preparing.
      NativeAccountSecure.write(store.context(), namespace,
          pairs("schema", 1, "state", "committing", "prepared", prepared));
      // Inside the transaction, scope, site generation and a fresh projection are checked again
      // before saving, and the draft is read back before being marked successful; any failure
      // rolls the save back.
      SQLiteDatabase database = store.getWritableDatabase(); database.beginTransaction();
      try {
        NativeAssistantAgentTools.requireScope(host, scope);
        NativeSiteDataLifecycle.requireGeneration(store, host.site(), scope.optLong("generation"));
        JSONObject fresh = project(host, prepared.optJSONObject("args"), scope,
            prepared.optString("operationId"));
        need(fresh.optBoolean("canCommit") && fresh.optString("sourceHash")
                .equals(prepared.optString("sourceHash"))
                && NativeJson.canonical(fresh.optJSONObject("body")).equals(
                    NativeJson.canonical(prepared.optJSONObject("body"))),
            "Sumber DO berubah saat penyimpanan. Periksa langkah yang sama.");
        new NativeSupply(store).saveTransfer(host.site(), prepared.optString("recordId"),
            0, NativeJson.copy(prepared.optJSONObject("body")), "");
        need(savedProof(host, prepared) != null, "Draf DO belum dapat dibaca kembali.");
        NativeAssistantAgentTools.requireScope(host, scope); database.setTransactionSuccessful();
      } finally { database.endTransaction(); }
      // Checked again after the transaction ends, since a rolled-back save leaves no matching
      // record.
      JSONObject saved = savedProof(host, prepared);
      need(saved != null, "Hasil DO belum pasti. Periksa kembali nomor operasi yang sama.");
      JSONObject result = result(host, prepared, saved, false);
      NativeAssistantAgentTools.requireScope(host, scope);
      // The final marker keeps the result, so this operation's prepared state and outcome stay
      // together in account storage.
      NativeAccountSecure.write(store.context(), namespace,
          pairs("schema", 1, "state", "committed", "prepared", prepared, "result", result));
      return result;
    }
  }
}
