// Stand-in for AO's Entity: a row with an int ID column.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
