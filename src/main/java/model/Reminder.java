/*
 * A plain holder with public mutable fields, filled after the empty constructor or in full by a
 * constructor that copies each argument in field order.
 */
package model;

/**
 * A row of user_reminders. type: 1 by distance, 2 by time, 3 both; last is the mileage at the last
 * event and period the distance interval; timePeriod 0 one-off, 1 year ... 6 week.
 */
public class Reminder {
    public long id;
    public long userId;
    public String uid;
    public String autoId;
    public long reminderTypeId;
    public int type;
    public String subtype;
    public String name;
    public int last;
    public int period;
    public String timeDate;
    public long docId;
    public String comment;
    /**
     * An Integer, so it stays null after the no-argument constructor; the full constructor takes
     * an int and boxes it, so it is never null there.
     */
    public Integer timePeriod;
    public long consumableId;
    public int sync;
    public String checksum;

    public Reminder() {
    }

    /**
     * timePeriod arrives as an int, which rules out null on this path.
     */
    public Reminder(long id, long userId, String uid, String autoId, long reminderTypeId, int type,
                    String subtype, String name, int last, int period, String timeDate, long docId,
                    String comment, int timePeriod, long consumableId, int sync, String checksum) {
        this.id = id;
        this.userId = userId;
        this.uid = uid;
        this.autoId = autoId;
        this.reminderTypeId = reminderTypeId;
        this.type = type;
        this.subtype = subtype;
        this.name = name;
        this.last = last;
        this.period = period;
        this.timeDate = timeDate;
        this.docId = docId;
        this.comment = comment;
        this.timePeriod = timePeriod;
        this.consumableId = consumableId;
        this.sync = sync;
        this.checksum = checksum;
    }
}
