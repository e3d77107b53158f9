package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.WriteStatus;

/**
 * Stand-in for Cling's DIDL Container (not served here): holds a media directory's id, parent
 * id, title, creator, flags, write status and child count.
 */
public class Container {
    private String id;
    private String parentId;
    private String title;
    private String creator;
    private boolean restricted;
    private boolean searchable;
    private WriteStatus writeStatus;
    private Integer childCount;

    /** Sets the id. */
    public Container setId(String id) {
        this.id = id;
        return this;
    }

    /** Sets the parent id. */
    public Container setParentID(String parentId) {
        this.parentId = parentId;
        return this;
    }

    /** Sets the title. */
    public Container setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Sets the creator. */
    public Container setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    /** Sets whether the container is restricted. */
    public Container setRestricted(boolean restricted) {
        this.restricted = restricted;
        return this;
    }

    /** Sets whether the container is searchable. */
    public Container setSearchable(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    /** Sets the write status. */
    public Container setWriteStatus(WriteStatus writeStatus) {
        this.writeStatus = writeStatus;
        return this;
    }

    /** Sets the child count. */
    public Container setChildCount(Integer childCount) {
        this.childCount = childCount;
        return this;
    }
}
