/* Stand-in for Realm (see Realm): the rows a query found. */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a copied list that later writes never update, unlike Realm's live results.
 */
public class RealmResults<E> extends ArrayList<E> {
    RealmResults(List<E> rows) {
        super(rows);
    }
}
