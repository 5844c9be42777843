/*
 * A plain holder with public mutable fields, built empty for field-by-field filling or in full
 * through the constructor in field order.
 */
package model;

/** A row of auto_brands. */
public class AutoBrand {
    public long id;
    public String uid;
    public long userId;
    public String brand;
    public int sync;
    public String checksum;

    public AutoBrand() {
    }

    public AutoBrand(long id, String uid, long userId, String brand, int sync, String checksum) {
        this.id = id;
        this.uid = uid;
        this.userId = userId;
        this.brand = brand;
        this.sync = sync;
        this.checksum = checksum;
    }
}
