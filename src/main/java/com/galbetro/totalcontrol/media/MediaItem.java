/*
 * Pairs a title with a Cling Container that describes it; getUrl returns the stored URL only while
 * the item is shared and the URL is set, and null otherwise.
 */
package com.galbetro.totalcontrol.media;

import org.fourthline.cling.support.model.container.Container;

public class MediaItem {
    private String title;
    private Container detail;
    private String url;
    private boolean shared;

    public MediaItem(String title, Container detail) {
        this.title = title;
        this.detail = detail;
        this.url = null;
        this.shared = false;
    }

    public String getUrl() {
        if (shared && url != null)
            return url;
        else
            return null;
    }

    public boolean isShared() {
        return shared;
    }
}
