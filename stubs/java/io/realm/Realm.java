/*
 * Stand-in for Realm (its Android-only native library and Gradle bytecode transformer can't run
 * here): a small in-memory store, one per configuration name, with only the members the app calls.
 * Writes apply at once; a transaction only brackets them.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    public static final String DEFAULT_REALM_NAME = "default.realm";
    private static final Map<String, Realm> OPEN = new HashMap<>();

    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private boolean inTransaction;

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    /**
     * There is one in-memory store per name: nothing survives a restart and there is no close().
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Realm realm = OPEN.get(configuration.name);
        if (realm == null) {
            realm = new Realm();
            OPEN.put(configuration.name, realm);
        }
        return realm;
    }

    public void refresh() {
    }

    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("A transaction is already open");
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) throw new IllegalStateException("No transaction is open");
        inTransaction = false;
    }

    /**
     * The same object is kept and returned, where Realm returns a managed copy.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (!inTransaction) throw new IllegalStateException("Writes need a transaction");
        rows(object.getClass()).add(object);
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(rows(clazz));
    }

    private List<Object> rows(Class<?> clazz) {
        List<Object> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        return rows;
    }
}
