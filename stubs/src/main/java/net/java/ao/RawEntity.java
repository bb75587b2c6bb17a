// Stand-in for AO's RawEntity: an entity row with a primary key of type T.
package net.java.ao;

public interface RawEntity<T> {
    void save();
}
