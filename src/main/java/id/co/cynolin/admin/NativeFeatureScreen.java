/*
 * Defines what a native screen implements for the host. render builds the screen into the supplied
 * layout, and every other hook has a no-op, false, empty or null default. Screens override only
 * the save-state, leave, assistant and photo, location or map-import callbacks they need.
 */
package id.co.cynolin.admin;

import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONObject;

interface NativeFeatureScreen {
    void render(NativeFeatureHost host, LinearLayout body, String route) throws Exception;

    default boolean adoptAssistant(JSONObject instructions) throws Exception {
        return false;
    }

    default String assistantReviewText() { return ""; }

    default String assistantReviewFingerprint() { return ""; }

    default JSONObject assistantSaveProof() { return null; }

    /**
     * False by default, so leaving never waits for the saved callback.
     */
    default boolean beforeLeave(Runnable saved) { return false; }

    default void saveState(Bundle state) {}

    default void restoreState(Bundle state) {}

    default void close() {}

    default void onPhoto(String fieldName, JSONObject record) {}

    default void onLocation(String fieldName, JSONObject record) {}

    default void onMapImported(String message) {}
}
