package org.fourthline.cling.f.a.a;

import org.fourthline.cling.f.a.b_2;

/**
 * Stand-in for Cling's DIDL Container (not served here, short names from the obfuscated build):
 * holds a media directory's id, parent id, title, creator, flags, write status and child count.
 */
public class a_2 {
    private String id;
    private String parentId;
    private String title;
    private String creator;
    private boolean restricted;
    private boolean searchable;
    private b_2 writeStatus;
    private Integer childCount;

    /** Sets the id. */
    public a_2 a(String id) {
        this.id = id;
        return this;
    }

    /** Sets the parent id. */
    public a_2 b(String parentId) {
        this.parentId = parentId;
        return this;
    }

    /** Sets the title. */
    public a_2 c(String title) {
        this.title = title;
        return this;
    }

    /** Sets the creator. */
    public a_2 d(String creator) {
        this.creator = creator;
        return this;
    }

    /** Sets whether the container is restricted. */
    public a_2 a(boolean restricted) {
        this.restricted = restricted;
        return this;
    }

    /** Sets whether the container is searchable. */
    public a_2 b(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    /** Sets the write status. */
    public a_2 a(b_2 writeStatus) {
        this.writeStatus = writeStatus;
        return this;
    }

    /** Sets the child count. */
    public a_2 a(Integer childCount) {
        this.childCount = childCount;
        return this;
    }
}
