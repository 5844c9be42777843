/*
 * A plain holder with public mutable fields. It is built empty or in full, its constructor storing
 * each argument as given.
 */
package model;

/** A row of garage_items: a tire set (type "1") or a rim set (type "2"). */
public class GarageItem {
    public long id;
    public long userId;
    public String uid;
    /**
     * A String, so compare it with equals("1"), not ==.
     */
    public String type;
    public String subtype;
    public String comment;
    public String brand;
    public String model;
    public String size;
    public int probegLast;
    public int probegCur;
    /**
     * An int flag, not a boolean; nothing here keeps it to 0 or 1.
     */
    public int isOn;
    /**
     * Holds a uid as text, like autoId elsewhere.
     */
    public String autoId;
    public int sync;
    public String checksum;

    public GarageItem() {
    }

    public GarageItem(long id, long userId, String uid, String type, String subtype, String comment,
                      String brand, String model, String size, int probegLast, int probegCur, int isOn,
                      String autoId, int sync, String checksum) {
        this.id = id;
        this.userId = userId;
        this.uid = uid;
        this.type = type;
        this.subtype = subtype;
        this.comment = comment;
        this.brand = brand;
        this.model = model;
        this.size = size;
        this.probegLast = probegLast;
        this.probegCur = probegCur;
        this.isOn = isOn;
        this.autoId = autoId;
        this.sync = sync;
        this.checksum = checksum;
    }
}
