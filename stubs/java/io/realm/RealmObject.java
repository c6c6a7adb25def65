/* Stand-in for Realm (see Realm): the base of stored classes. */
package io.realm;

/**
 * There is no isValid or deleteFromRealm here, unlike Realm's class.
 */
public abstract class RealmObject {
}
