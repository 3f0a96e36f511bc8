/*
 * Reads assistant replies aloud through Android's TextToSpeech, using only an installed Indonesian
 * voice that needs no network, and reports progress as a status message. Every public call is
 * moved onto the main thread by onMain. enable creates an engine asynchronously, initialized then
 * picks and checks a voice, and speak either plays cleaned text or parks it in pending while
 * initialization is still running. A generation counter is raised on each reset so that late
 * callbacks from a replaced or shut-down engine are dropped. Failures release the engine, clear
 * the request and leave a message that the changed callback can show.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

final class NativeAssistantVoice implements AutoCloseable {
    /**
     * Upper bound on sanitize output: a cut keeps at most 1499 characters and then adds a period,
     * so results never exceed 1500.
     */
    static final int MAX_TEXT = 1500;
    private static final Locale INDONESIAN = Locale.forLanguageTag("id-ID");
    // Texts containing credentials, e-mail addresses or long digit runs are never read aloud.
    private static final Pattern PRIVATE_VALUE = Pattern.compile(
            "(?iu)\\b(?:nik|otp|kode\\s+verifikasi|kata\\s+sandi|password|token|api\\s+key|kunci\\s+pemulihan)\\s*[:=]\\s*\\S+|\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b|(?<![0-9])[0-9]{10,}(?![0-9])");

    private final Activity activity;
    private final Runnable changed;
    /**
     * All fields below are read and written from tasks run on this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech engine;
    private Voice selected;
    /**
     * Volatile because enabled() may be called from any thread. It records the user's request, not
     * whether the engine is ready.
     */
    private volatile boolean requested;
    private boolean initializing;
    private boolean ready;
    private volatile boolean closed;
    /**
     * Raised by every reset (disable, fail, close, new engine), so a captured ticket equal to it
     * proves the callback belongs to the live engine.
     */
    private long generation;
    /**
     * Single slot for text that arrived during initialization. A newer text replaces an older one
     * rather than queueing behind it.
     */
    private String pending = "";
    /**
     * Id of the utterance now playing. Progress events carrying any other id are ignored.
     */
    private String utterance = "";
    private volatile String message = "Suara mati";

    /**
     * A null listener becomes a no-op, so setStatus can call changed without a null check.
     */
    NativeAssistantVoice(Activity activity, Runnable changed) {
        if (activity == null) {
            throw new IllegalArgumentException("Layar aplikasi belum tersedia.");
        }
        this.activity = activity;
        this.changed = changed == null ? () -> {
        } : changed;
    }

    boolean enabled() {
        return requested && !closed;
    }

    String status() {
        return message;
    }

    /**
     * Turning off raises the generation, which makes any in-flight initialization callback stale.
     * Turning on reuses a ready engine, or waits on one that is still initializing. Only when
     * neither holds does it dispose the old engine and build a new one.
     */
    void enable(boolean requested) {
        onMain(() -> {
            if (closed) {
                return;
            }
            if (!requested) {
                this.requested = false;
                pending = "";
                utterance = "";
                generation++;
                dispose();
                setStatus("Suara mati");
                return;
            }
            if (!alive()) {
                closeOnMain();
                return;
            }
            this.requested = true;
            if (ready && validSelection()) {
                setStatus("Suara Indonesia offline siap");
                return;
            }
            if (initializing) {
                setStatus("Memeriksa suara Indonesia offline…");
                return;
            }
            dispose();
            initializing = true;
            // The ticket is captured before the engine exists, so the init listener can later be
            // matched against generation.
            long ticket = ++generation;
            setStatus("Memeriksa suara Indonesia offline…");
            try {
                // The init listener may run off the main thread, so its result is reposted to main
                // before any state is touched.
                engine = new TextToSpeech(activity, status -> main.post(
                        () -> initialized(ticket, status)));
            } catch (RuntimeException e) {
                fail("Layanan suara perangkat belum tersedia. Bantuan teks tetap bisa dipakai.");
            }
        });
    }

    /**
     * Blank or private text never reaches the engine. A private match gets its own status, so the
     * user knows the reply was withheld on purpose.
     */
    void speak(String text) {
        onMain(() -> {
            if (closed || !requested) {
                return;
            }
            String clean = sanitize(text);
            if (clean.isBlank()) {
                pending = "";
                setStatus(text != null && PRIVATE_VALUE.matcher(text).find()
                        ? "Pesan pribadi tidak dibacakan. Baca langsung pada layar."
                        : "Tidak ada teks yang dapat dibacakan.");
                return;
            }
            if (!alive()) {
                stopOnMain();
                return;
            }
            // While the engine initializes, only the latest text is kept. initialized plays it
            // once the voice is confirmed.
            if (initializing) {
                pending = clean;
                return;
            }
            // fail clears requested, so voice stays off until enable(true) is called again.
            if (!ready || !validSelection()) {
                fail("Suara Indonesia offline belum tersedia. Bantuan teks tetap bisa dipakai.");
                return;
            }
            pending = "";
            // A fresh random id per call means events from a flushed earlier utterance cannot
            // match utterance and overwrite the status.
            String id = "admin-assistant-" + UUID.randomUUID();
            utterance = id;
            try {
                if (engine.speak(clean, TextToSpeech.QUEUE_FLUSH, new Bundle(), id)
                        != TextToSpeech.SUCCESS) {
                    fail("Pembacaan belum berhasil dimulai. Bantuan teks tetap bisa dipakai.");
                    return;
                }
                setStatus("Menyiapkan pembacaan offline…");
            } catch (RuntimeException e) {
                fail("Suara belum dapat dibacakan. Bantuan teks tetap bisa dipakai.");
            }
        });
    }

    void stop() {
        onMain(this::stopOnMain);
    }

    @Override
    public void close() {
        onMain(this::closeOnMain);
    }

    /**
     * Runs on main with the ticket captured in enable. Each later check bails out through fail, so
     * a partly configured engine is never marked ready.
     */
    private void initialized(long ticket, int status) {
        // Ignore callbacks from engines that were replaced or shut down meanwhile.
        if (closed || ticket != generation) {
            return;
        }
        initializing = false;
        if (!requested) {
            dispose();
            return;
        }
        if (!alive()) {
            closeOnMain();
            return;
        }
        if (status != TextToSpeech.SUCCESS || engine == null) {
            fail("Layanan suara perangkat belum dapat dibuka. Bantuan teks tetap bisa dipakai.");
            return;
        }
        try {
            // The language-level check comes before listing voices, so a device without any
            // Indonesian data fails early with a clearer message.
            if (engine.isLanguageAvailable(INDONESIAN) < TextToSpeech.LANG_AVAILABLE) {
                fail("Suara Indonesia offline belum terpasang. Bantuan teks tetap bisa dipakai.");
                return;
            }
            Voice voice = chooseVoice(engine.getVoices(), engine::isLanguageAvailable);
            if (voice == null) {
                fail("Suara Indonesia offline belum terpasang. Tidak ada suara online atau unduhan yang dijalankan.");
                return;
            }
            if (engine.setVoice(voice) != TextToSpeech.SUCCESS) {
                fail("Suara Indonesia offline belum dapat dipilih. Bantuan teks tetap bisa dipakai.");
                return;
            }
            selected = voice;
            // The engine's current voice is read back after setVoice, confirming it really
            // switched to an offline Indonesian voice.
            if (!validSelection()) {
                fail("Suara offline belum dapat dipastikan. Bantuan teks tetap bisa dipakai.");
                return;
            }
            engine.setSpeechRate(0.96f);
            engine.setPitch(1f);
            engine.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            // Progress callbacks arrive on an engine thread. event reposts each one to main and
            // filters it there.
            if (engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {
                    event(ticket, id, () -> setStatus("Membacakan jawaban secara offline…"));
                }

                @Override
                public void onDone(String id) {
                    event(ticket, id, () -> {
                        utterance = "";
                        setStatus("Pembacaan selesai · suara offline");
                    });
                }

                @Override
                public void onError(String id) {
                    event(ticket, id, () -> speechError(-1));
                }

                @Override
                public void onError(String id, int code) {
                    event(ticket, id, () -> speechError(code));
                }

                @Override
                public void onStop(String id, boolean interrupted) {
                    event(ticket, id, () -> {
                        utterance = "";
                        setStatus("Pembacaan dihentikan · suara offline siap");
                    });
                }
            }) != TextToSpeech.SUCCESS) {
                fail("Status pembacaan belum dapat diperiksa. Bantuan teks tetap bisa dipakai.");
                return;
            }
            // speak runs inline here, because onMain executes directly on the main thread.
            ready = true;
            setStatus("Suara Indonesia offline siap");
            String next = pending;
            pending = "";
            if (!next.isBlank()) {
                speak(next);
            }
        } catch (RuntimeException e) {
            fail("Suara Indonesia offline belum dapat diperiksa. Bantuan teks tetap bisa dipakai.");
        }
    }

    /**
     * True only if the engine's current voice has the selected name, a voice of that name in the
     * engine's list passes offlineIndonesian, and the current voice passes it too. Any engine
     * exception counts as invalid.
     */
    private boolean validSelection() {
        if (engine == null || selected == null) {
            return false;
        }
        try {
            Set<Voice> voices = engine.getVoices();
            Voice current = engine.getVoice();
            if (voices == null || current == null || !selected.getName().equals(current.getName())) {
                return false;
            }
            for (Voice voice : voices) {
                if (voice != null && voice.getName().equals(selected.getName())
                        && offlineIndonesian(voice,
                        engine.isLanguageAvailable(voice.getLocale()))) {
                    return offlineIndonesian(current, engine.isLanguageAvailable(current.getLocale()));
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    /**
     * The one-argument onError passes -1, which matches no listed code and falls to the generic
     * message. Every branch ends in fail, so an error disables voice.
     */
    private void speechError(int code) {
        if (code == TextToSpeech.ERROR_NETWORK
                || code == TextToSpeech.ERROR_NETWORK_TIMEOUT) {
            fail("Layanan suara meminta jaringan dan dihentikan. Bantuan teks tetap bisa dipakai.");
        } else if (code == TextToSpeech.ERROR_NOT_INSTALLED_YET) {
            fail("Data suara offline belum lengkap. Tidak ada unduhan yang dijalankan aplikasi.");
        } else if (code == TextToSpeech.ERROR_OUTPUT) {
            fail("Suara tidak dapat diputar pada perangkat. Bantuan teks tetap bisa dipakai.");
        } else {
            fail("Pembacaan suara belum berhasil. Bantuan teks tetap bisa dipakai.");
        }
    }

    /**
     * Conditions are checked when the posted task runs, not when it is posted. A stop, fail or
     * close that happens in between still suppresses the action.
     */
    private void event(long ticket, String id, Runnable action) {
        main.post(() -> {
            if (!closed && requested && ticket == generation
                    && id != null && id.equals(utterance)) {
                action.run();
            }
        });
    }

    /**
     * Halts speech but keeps the engine and the request, so the next speak can play at once. No
     * status is set when voice is off.
     */
    private void stopOnMain() {
        if (closed) {
            return;
        }
        pending = "";
        utterance = "";
        if (engine != null) {
            try {
                engine.stop();
            } catch (RuntimeException ignored) {
            }
        }
        if (requested) {
            setStatus(ready ? "Pembacaan dihentikan · suara offline siap"
                    : "Memeriksa suara Indonesia offline…");
        }
    }

    /**
     * Terminal: once closed is set, every public method returns early. The message is written
     * directly, without the changed callback.
     */
    private void closeOnMain() {
        if (closed) {
            return;
        }
        closed = true;
        requested = false;
        pending = "";
        utterance = "";
        ++generation;
        dispose();
        message = "Suara ditutup";
    }

    /**
     * Unlike closeOnMain, this leaves closed false, so the user can retry with enable(true).
     */
    private void fail(String detail) {
        requested = false;
        pending = "";
        utterance = "";
        generation++;
        dispose();
        setStatus(detail);
    }

    /**
     * Fields are reset and engine is nulled before the old instance is stopped and shut down. Each
     * call is guarded separately, so a failing stop still lets shutdown run.
     */
    private void dispose() {
        ready = false;
        initializing = false;
        selected = null;
        TextToSpeech old = engine;
        engine = null;
        if (old != null) {
            try {
                old.stop();
            } catch (RuntimeException ignored) {
            }
            try {
                old.shutdown();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private boolean alive() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The message is always stored for status(). The listener only runs while the activity is
     * alive.
     */
    private void setStatus(String value) {
        message = value;
        if (alive()) {
            changed.run();
        }
    }

    /**
     * Runs inline on the main thread; otherwise posts, so callers from other threads return before
     * the action happens.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }

    /**
     * Rejects voices with missing locale or name, network-only voices, and availability below
     * LANG_AVAILABLE. Voices reporting the not-installed feature, or with no feature set, are also
     * rejected.
     */
    static boolean offlineIndonesian(Voice voice, int availability) {
        if (voice == null || voice.getLocale() == null || voice.getName() == null
                || voice.getName().isBlank() || voice.isNetworkConnectionRequired()
                || availability < TextToSpeech.LANG_AVAILABLE) {
            return false;
        }
        String language = voice.getLocale().getLanguage();
        // Both codes are accepted because Java's Locale may report Indonesian with the legacy code
        // "in".
        if (!language.equals("id") && !language.equals("in")) {
            return false;
        }
        Set<String> features = voice.getFeatures();
        return features != null && !features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
    }

    /**
     * The first call checks only the voice's own properties, which also keeps null voices from
     * reaching availability.applyAsInt. The second call uses the engine-reported availability for
     * that voice's locale.
     */
    static Voice chooseVoice(Set<Voice> voices, ToIntFunction<Locale> availability) {
        if (voices == null || availability == null) {
            return null;
        }
        List<Voice> candidates = new ArrayList<>();
        for (Voice voice : voices) {
            if (offlineIndonesian(voice, TextToSpeech.LANG_AVAILABLE)
                    && offlineIndonesian(voice, availability.applyAsInt(voice.getLocale()))) {
                candidates.add(voice);
            }
        }
        // Best quality first, then lowest latency, then by name for a stable order.
        candidates.sort(Comparator.comparingInt(Voice::getQuality).reversed()
                .thenComparingInt(Voice::getLatency)
                .thenComparing(Voice::getName));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Returns "" for null, blank or private-looking input. Order matters: code fences go before
     * links, URLs before symbol stripping, and spaces are collapsed before newlines become
     * sentence breaks. Example: "- Cek *HP*\n- 50%" loses its bullets, then its asterisks, and
     * becomes "Cek perangkat. 50 persen".
     */
    static String sanitize(String value) {
        if (value == null || value.isBlank() || PRIVATE_VALUE.matcher(value).find()) {
            return "";
        }
        String clean = value
                .replaceAll("(?s)```.*?```", " ")
                .replaceAll("\\[([^]\\r\\n]+)\\]\\([^)]*\\)", "$1")
                .replaceAll("(?i)https?://\\S+", "tautan pada layar")
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", " ")
                .replaceAll("[\\p{So}\\p{Cs}]", " ")
                .replaceAll("(?m)^\\s*[-*#•]+\\s*", "")
                .replaceAll("[*_`|]", " ")
                .replaceAll("(?i)\\bHP\\b", "perangkat")
                .replace("m³", "meter kubik")
                .replace("m²", "meter persegi")
                .replace("%", " persen")
                .replaceAll("\\bBBM\\b", "bahan bakar")
                .replaceAll("[ \\t]+", " ")
                .replaceAll("\\s*\\n\\s*", ". ")
                .replaceAll("(?:\\.\\s*){2,}", ". ")
                .trim();
        // Cut long texts at a word boundary when one lies in the second half.
        if (clean.length() > MAX_TEXT) {
            // Example: a 2000-character text whose last space at or before index 1499 is at 1490
            // becomes 1490 characters plus ".". If that space lies below 750, or none exists (-1),
            // the text is hard-cut to 1499 characters plus ".".
            int cut = clean.lastIndexOf(' ', MAX_TEXT - 1);
            clean = clean.substring(0, cut < 750 ? MAX_TEXT - 1 : cut).stripTrailing() + ".";
        }
        return clean;
    }
}
