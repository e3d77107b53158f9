/*
 * Keeps a static map from id to MediaItem, seeded when the class loads with a root container whose
 * id is "0" and parent is "-1". getItem returns null for unknown ids, and hasItem checks an id
 * without fetching the item.
 */
package com.galbetro.totalcontrol.media;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.WriteStatus;

import java.util.HashMap;

public class MediaRegistry {
    private static HashMap<String, MediaItem> items = new HashMap<>();
    /**
     * Static fields initialize in order, so items exists before createRootItem puts the root into
     * it; declaring rootItem first would make that put fail.
     */
    private static MediaItem rootItem = createRootItem();

    protected static MediaItem createRootItem() {
        Container details = new Container();
        details.setId("0");
        details.setParentID("-1");
        details.setTitle("GNaP MediaServer root directory");
        details.setCreator("GNaP Media Server");
        details.setRestricted(true);
        details.setSearchable(true);
        details.setWriteStatus(WriteStatus.NOT_WRITABLE);
        details.setChildCount(0);

        MediaItem root = new MediaItem("0", details);
        items.put("0", root);

        return root;
    }

    public static MediaItem getItem(String id) {
        // containsKey before get makes an unknown id return null.
        if (items.containsKey(id))
            return items.get(id);
        else
            return null;
    }

    public static boolean hasItem(String value) {
        return  items.containsKey(value);
    }
}
