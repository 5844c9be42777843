/*
 * A plain holder with public mutable fields. Unlike the other rows it has only the full
 * constructor, so every field is given at creation.
 */
package model;

/** A row of petrol_types. */
public class PetrolType {
    public long id;
    public long userId;
    public String uid;
    /**
     * A numeric id, while uid is text.
     */
    public long powerType;
    public String name;
    public String nameRu;
    public String lang;
    public int sync;
    public String checksum;

    public PetrolType(long id, long userId, String uid, long powerType, String name, String nameRu, String lang, int sync, String checksum) {
        this.id = id;
        this.userId = userId;
        this.uid = uid;
        this.powerType = powerType;
        this.name = name;
        this.nameRu = nameRu;
        this.lang = lang;
        this.sync = sync;
        this.checksum = checksum;
    }
}
