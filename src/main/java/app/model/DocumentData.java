/*
 * Holds the fields of one stored document as public, mutable values. The empty constructor leaves
 * them at their defaults so they can be filled one by one, and the full constructor sets every
 * field in the order its parameters list them.
 */
package app.model;

/** A row of user_docs (kept on this device only). */
public class DocumentData {
    public long id;
    public long userId;
    public String uid;
    public String type;
    public String name;
    public String seria;
    public String docId;
    public String firstName;
    public String lastName;
    public String middleName;
    public String date;
    public String comment;
    public String autoUid;
    public int sync;

    /**
     * Numbers start at 0 and strings at null, so the caller sets whatever the reader will need.
     */
    public DocumentData() {
    }

    /**
     * Eleven of the arguments are Strings, so passing two of them in swapped order, such as
     * firstName and lastName, still compiles.
     */
    public DocumentData(long id, long userId, String uid, String type, String name, String seria,
                        String docId, String firstName, String lastName, String middleName,
                        String date, String comment, String autoUid, int sync) {
        this.id = id;
        this.userId = userId;
        this.uid = uid;
        this.type = type;
        this.name = name;
        this.seria = seria;
        this.docId = docId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.date = date;
        this.comment = comment;
        this.autoUid = autoUid;
        this.sync = sync;
    }
}
