/*
 * A plain holder with public mutable fields and an empty or full constructor that stores each
 * argument as given.
 */
package model;

/** A row of auto_models; brandId holds the brand's uid. */
public class AutoModel {
    public long id;
    public String uid;
    public long userId;
    /**
     * A String, not a long, because it carries a uid.
     */
    public String brandId;
    public String model;
    public int sync;
    public String checksum;

    public AutoModel() {
    }

    public AutoModel(long id, String uid, long userId, String brandId, String model, int sync, String checksum) {
        this.id = id;
        this.uid = uid;
        this.userId = userId;
        this.brandId = brandId;
        this.model = model;
        this.sync = sync;
        this.checksum = checksum;
    }
}
