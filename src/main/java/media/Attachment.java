/*
 * Holds an image's id, name, path and selected flag in final fields and carries them through a
 * Parcel. Equality and hash depend on the path alone, so entries with different ids or flags still
 * match.
 */
package media;

import android.os.Parcel;
import android.os.Parcelable;

/** A picked or stored image: name is the attachment's uid (or the file's name), path its file. */
public class Attachment implements Parcelable {
    private final long id;
    private final String name;
    private final String path;
    private final boolean selected;

    public Attachment(long id, String name, String path, boolean selected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name field, the same value as getName.
     */
    public String getUid() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** The same file is the same attachment, as in a list restored after a rotation. */
    @Override
    public boolean equals(Object o) {
        // Objects.equals lets a null path match only another null path.
        return o instanceof Attachment && java.util.Objects.equals(path, ((Attachment) o).path);
    }

    @Override
    public int hashCode() {
        // Hashes the path only, in step with equals; a null path hashes to 0.
        return java.util.Objects.hashCode(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here, id, name, path, selected, must match the read order in CREATOR.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        // The flag travels as the int 1 or 0 and is read back by comparing with 1.
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order.
            return new Attachment(in.readLong(), in.readString(), in.readString(), in.readInt() == 1);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
