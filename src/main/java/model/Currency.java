/*
 * A plain holder with public mutable fields. It is built empty, or in full by a constructor that
 * stores each argument unchanged.
 */
package model;

/** A row of currencies; disp is the symbol shown after sums. */
public class Currency {
    public long id;
    public String uid;
    public long userId;
    public String code;
    public String disp;
    public String name;
    /**
     * Stored as given; nothing here sorts by it or keeps it unique.
     */
    public int ord;
    public int sync;
    public String checksum;

    public Currency() {
    }

    public Currency(long id, String uid, long userId, String code, String disp, String name, int ord, int sync, String checksum) {
        this.id = id;
        this.uid = uid;
        this.userId = userId;
        this.code = code;
        this.disp = disp;
        this.name = name;
        this.ord = ord;
        this.sync = sync;
        this.checksum = checksum;
    }
}
