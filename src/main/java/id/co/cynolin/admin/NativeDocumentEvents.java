/*
 * Process-wide listener registry: changed() posts every registered Runnable to the main looper, so
 * listeners run later on the UI thread; the copy-on-write set tolerates add or remove during
 * iteration.
 */
package id.co.cynolin.admin;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class NativeDocumentEvents {
    private static final Set<Runnable> listeners = new CopyOnWriteArraySet<>();

    static void add(Runnable listener) { listeners.add(listener); }

    static void remove(Runnable listener) { listeners.remove(listener); }

    static void changed() {
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable listener : listeners) main.post(listener);
    }
}
