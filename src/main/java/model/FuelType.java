/*
 * A plain holder with public mutable fields, built empty or in full by a constructor that copies
 * each argument in field order.
 */
package model;

/** A row of power_types. */
public class FuelType {
    public long id;
    public long userId;
    public String uid;
    public String name;
    public int sync;
    public String checksum;

    public FuelType() {
    }

    public FuelType(long id, long userId, String uid, String name, int sync, String checksum) {
        this.id = id;
        this.userId = userId;
        this.uid = uid;
        this.name = name;
        this.sync = sync;
        this.checksum = checksum;
    }
}
