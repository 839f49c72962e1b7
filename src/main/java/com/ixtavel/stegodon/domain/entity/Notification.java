/*
 * Holds one notification deserialized by Gson. Its identity comes from id, so notifications with
 * equal ids are treated as the same entry in sets and maps.
 */
package com.ixtavel.stegodon.domain.entity;

import com.google.gson.annotations.SerializedName;

public class Notification {
    public String id;
    public Type type;
    public Account account;
    public Status status;

    /**
     * Gson maps the lowercase JSON values to these constants.
     */
    public enum Type {
        @SerializedName("mention") MENTION,
        @SerializedName("reblog") REBLOG,
        @SerializedName("favourite") FAVOURITE,
        @SerializedName("follow") FOLLOW
    }

    @Override
    public int hashCode() {
        // Without an id, equality falls back to identity
        return this.id == null ? System.identityHashCode(this) : this.id.hashCode();
    }

    /**
     * With a non-null id, any Notification with the same id is equal, and one whose id is null is
     * not. Without an id, only the same object is equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean out;
        if (this.id == null) {
            out = (this == o);
        } else if (!(o instanceof Notification)) {
            out = false;
        } else {
            out = this.id.equals(((Notification)o).id);
        }
        return out;
    }
}
