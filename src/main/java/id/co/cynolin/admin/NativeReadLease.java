/*
 * Runs each read against a NativeStore reopened on the same named database and closes it when the
 * operation returns or throws. The constructor keeps only the context and database name, and read
 * fails fast if the thread is interrupted or the database file is absent.
 */
package id.co.cynolin.admin;

import android.content.Context;

final class NativeReadLease {
    interface Read<T> { T run(NativeStore store) throws Exception; }
    private final Context context;
    private final String database;

    NativeReadLease(NativeStore store) {
        context = store.context();
        database = store.getDatabaseName();
        if (database == null || database.isBlank()) {
            throw new IllegalArgumentException("Ringkasan memerlukan penyimpanan lokal bernama.");
        }
    }

    <T> T read(Read<T> operation) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        if (!context.getDatabasePath(database).isFile()) {
            throw new IllegalStateException("Penyimpanan ringkasan belum tersedia.");
        }
        try (NativeStore store = new NativeStore(context, database)) {
            return operation.run(store);
        }
    }
}
