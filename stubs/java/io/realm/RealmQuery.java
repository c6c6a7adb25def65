/*
 * Stand-in for Realm (see Realm): a query over one class's rows. Conditions are joined with AND;
 * or() starts another group, and a row matches when any group matches.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {
    private interface Condition {
        boolean matches(Object value);
    }

    private final List<Object> rows;
    private final List<List<Object[]>> groups = new ArrayList<>();

    RealmQuery(List<Object> rows) {
        this.rows = rows;
        groups.add(new ArrayList<Object[]>());
    }

    /**
     * The field's string form is compared, so an int field holding 5 matches "5".
     */
    public RealmQuery<E> equalTo(String field, final String value) {
        return add(field, new Condition() {
            public boolean matches(Object v) {
                return value == null ? v == null : value.equals(v);
            }
        });
    }

    public RealmQuery<E> contains(String field, final String value) {
        return add(field, new Condition() {
            public boolean matches(Object v) {
                return v != null && v.toString().contains(value);
            }
        });
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Object[]>());
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (Object row : rows) {
            if (matches(row)) found.add((E) row);
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private RealmQuery<E> add(String field, Condition condition) {
        groups.get(groups.size() - 1).add(new Object[]{field, condition});
        return this;
    }

    private boolean matches(Object row) {
        for (List<Object[]> group : groups) {
            boolean all = true;
            for (Object[] c : group) {
                all &= ((Condition) c[1]).matches(read(row, (String) c[0]));
            }
            if (all) return true;
        }
        return false;
    }

    /**
     * A field the class lacks reads as null here, where Realm throws for an unknown field name.
     */
    private static Object read(Object row, String name) {
        for (Class<?> c = row.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(row);
                return v == null ? null : v instanceof String ? v : String.valueOf(v);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
