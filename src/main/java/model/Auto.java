/*
 * A plain holder with public mutable fields. It is filled either field by field after the
 * no-argument constructor, or all at once by the full constructor, whose parameters follow the
 * field order.
 */
package model;

/** A row of autos. */
public class Auto {
    public long id;
    public String uid;
    public long userId;
    public long brandId;
    public long modelId;
    /**
     * model is free text, while modelId is a number; nothing here checks one against the other.
     */
    public String model;
    public int year;
    public String color;
    public String currency;
    public int probegInit;
    public int probegCur;
    public long powerTypeId;
    public long petrolTypeId;
    public String metric;
    public String metricVol;
    public String vin;
    public String comment;
    public String created;
    /**
     * Held as an int, not a boolean, and nothing here limits it to 0 or 1.
     */
    public int isCur;
    public String timestamp;
    public String sts;
    public String lastOrder;
    public int sync;
    public String checksum;

    public Auto() {
    }

    /**
     * Assigns each argument to the field of the same name, with no checks, so any string may
     * arrive null.
     */
    public Auto(long id, String uid, long userId, long brandId, long modelId, String model, int year,
                String color, String currency, int probegInit, int probegCur, long powerTypeId,
                long petrolTypeId, String metric, String metricVol, String vin, String comment,
                String created, int isCur, String timestamp, String sts, String lastOrder, int sync,
                String checksum) {
        this.id = id;
        this.uid = uid;
        this.userId = userId;
        this.brandId = brandId;
        this.modelId = modelId;
        this.model = model;
        this.year = year;
        this.color = color;
        this.currency = currency;
        this.probegInit = probegInit;
        this.probegCur = probegCur;
        this.powerTypeId = powerTypeId;
        this.petrolTypeId = petrolTypeId;
        this.metric = metric;
        this.metricVol = metricVol;
        this.vin = vin;
        this.comment = comment;
        this.created = created;
        this.isCur = isCur;
        this.timestamp = timestamp;
        this.sts = sts;
        this.lastOrder = lastOrder;
        this.sync = sync;
        this.checksum = checksum;
    }
}
