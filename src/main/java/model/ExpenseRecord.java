/*
 * A plain holder with public mutable fields, filled after the empty constructor or in full by the
 * constructor, in field order.
 */
package model;

/** A row of expenses; autoId holds the auto's uid. */
public class ExpenseRecord {
    public long id;
    public long userId;
    public String uid;
    /**
     * Text, unlike stationId, which is a numeric id.
     */
    public String autoId;
    public String type;
    public String subtype;
    public String items;
    public String date;
    /**
     * total, price and amount are doubles, so sums built from them carry binary rounding; nothing
     * here ties total to price times amount.
     */
    public double total;
    public double price;
    public String currency;
    public double amount;
    public int probeg;
    public String comment;
    public long stationId;
    public int fulltank;
    /**
     * A long count, held apart from the attachments themselves.
     */
    public long attachNum;
    public String imp;
    public String receiptId;
    public int sync;
    public String checksum;

    public ExpenseRecord() {
    }

    /**
     * Assigns every argument to its field without checks; three doubles sit among the strings, so
     * mixing their order compiles silently.
     */
    public ExpenseRecord(long id, long userId, String uid, String autoId, String type, String subtype,
                         String items, String date, double total, double price, String currency,
                         double amount, int probeg, String comment, long stationId, int fulltank,
                         long attachNum, String imp, String receiptId, int sync, String checksum) {
        this.id = id;
        this.userId = userId;
        this.uid = uid;
        this.autoId = autoId;
        this.type = type;
        this.subtype = subtype;
        this.items = items;
        this.date = date;
        this.total = total;
        this.price = price;
        this.currency = currency;
        this.amount = amount;
        this.probeg = probeg;
        this.comment = comment;
        this.stationId = stationId;
        this.fulltank = fulltank;
        this.attachNum = attachNum;
        this.imp = imp;
        this.receiptId = receiptId;
        this.sync = sync;
        this.checksum = checksum;
    }
}
