/*
 * Decides which chat messages the overlay shows. completedResult recognizes a finished, reviewed
 * agent result action. display always copies the message list and returns it unmodifiable. Only
 * when results are ready, nothing is pending, a user message exists and an enabled completed
 * result's detail is repeated by a later assistant message does it hide those repeats and stock
 * progress notes after the last user message. In every other case the list comes back in its
 * original order and content.
 */
package id.co.cynolin.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class NativeAssistantChatPresentation {
    private NativeAssistantChatPresentation() {}

    /**
     * Maps null to "", so every comparison below works on a non-null string.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Converts CRLF to LF and trims, so a message that repeats a result detail still matches when
     * line endings or outer whitespace differ.
     */
    private static String exactText(String value) {
        return text(value).replace("\r\n", "\n").trim();
    }

    /**
     * Completed means reviewed, not destructive, an id of the form agent:<lowercase UUID>:result,
     * one of the two fixed confirm labels, and a non-blank detail.
     */
    static boolean completedResult(NativeAssistantOverlay.Action action) {
        // Example id: "agent:0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d:result". Uppercase hex fails the
        // pattern.
        return action != null && action.reviewed() && !action.destructive()
                && text(action.id()).matches("agent:[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}:result")
                && Set.of("Buka hasil", "Lihat rincian").contains(text(action.confirmLabel()))
                && !exactText(action.detail()).isBlank();
    }

    /**
     * Hidden only if it opens with one of three stock phrases and has no digit and none of the
     * listed words. Any of those keeps it visible. Callers pass a non-null message.
     */
    private static boolean dispensableProgress(NativeAssistantOverlay.Message message) {
        // Only "progress" notes can be hidden. Ordinary messages always stay.
        if (!"progress".equals(message.presentation())) return false;
        String normalized = exactText(message.text()).toLowerCase(Locale.ROOT);
        // Locale.ROOT keeps lowercasing independent of the device language.
        if (!(normalized.startsWith("baik, saya bantu ") || normalized.startsWith("membuka ")
                || normalized.startsWith("saya buka "))) return false;
        // \b matches whole words only, so "tidak" counts but a longer word that merely contains it
        // does not.
        return !(normalized.matches("(?s).*[0-9].*")
                || normalized.matches("(?s).*\\b(gagal|kesalahan|error|belum|tidak|batal|ditolak|terputus|ulang|hentikan|berhenti|simpan|tersimpan|menyimpan|kirim|terkirim|mengirim|hapus|terhapus|menghapus|setujui|menyetujui|manual|koordinat|jalur|wajib|perlu|harus|sumber|foto|izin|akun|berubah)\\b.*"));
    }

    static List<NativeAssistantOverlay.Message> display(List<NativeAssistantOverlay.Message> messages,
                                                        List<NativeAssistantOverlay.Action> actions,
                                                        boolean pending) {
        // resultsReady is false here, so this overload never filters.
        return display(messages, actions, pending, false);
    }

    /**
     * Once a completed result action exists, hides assistant messages after the last user message
     * that repeat its detail, together with plain progress notes.
     */
    static List<NativeAssistantOverlay.Message> display(List<NativeAssistantOverlay.Message> messages,
                                                        List<NativeAssistantOverlay.Action> actions,
                                                        boolean pending,
                                                        boolean resultsReady) {
        // A copy, so the caller's list is never changed. Null input gives an empty list.
        ArrayList<NativeAssistantOverlay.Message> result = new ArrayList<>(
                messages == null ? List.of() : messages);
        // No filtering while a reply is pending or results are not yet ready.
        if (pending || !resultsReady || result.isEmpty()) return Collections.unmodifiableList(result);
        int userIndex = -1;
        // Only messages after the last user message are candidates.
        for (int i = result.size() - 1; i >= 0; i--) {
            NativeAssistantOverlay.Message message = result.get(i);
            if (message != null && "user".equals(message.role())) {
                userIndex = i;
                break;
            }
        }
        // No user message means there is no turn boundary, so nothing is hidden.
        if (userIndex < 0) return Collections.unmodifiableList(result);
        Set<String> completed = new HashSet<>();
        if (actions != null) for (NativeAssistantOverlay.Action action : actions) {
            // Disabled actions do not count. Details are keyed in normalized form.
            if (completedResult(action) && action.enabled()) completed.add(exactText(action.detail()));
        }
        if (completed.isEmpty()) return Collections.unmodifiableList(result);
        // Filtering starts only when some later assistant message repeats a completed detail.
        // Without one, progress notes also stay.
        for (int i = userIndex + 1; i < result.size(); i++) {
            NativeAssistantOverlay.Message message = result.get(i);
            if (message == null || !"assistant".equals(message.role())) continue;
            // Document responses are never hidden, even when their text matches.
            if (message.documentResponse()) continue;
            if (!completed.contains(exactText(message.text()))) continue;
            // Rebuilt from the whole list. Entries at or before userIndex are always kept.
            ArrayList<NativeAssistantOverlay.Message> filtered = new ArrayList<>();
            for (int index = 0; index < result.size(); index++) {
                NativeAssistantOverlay.Message current = result.get(index);
                boolean afterUser = index > userIndex && current != null
                        && "assistant".equals(current.role()) && !current.documentResponse();
                boolean duplicate = afterUser && completed.contains(exactText(current.text()));
                // current is known to be non-null here, which dispensableProgress requires.
                boolean placeholder = afterUser && dispensableProgress(current);
                if (!duplicate && !placeholder) filtered.add(current);
            }
            // Returns on the first repeated detail. The outer loop only detects whether filtering
            // applies.
            return Collections.unmodifiableList(filtered);
        }
        // Reached only when no later assistant message repeats a completed detail.
        return Collections.unmodifiableList(result);
    }
}
