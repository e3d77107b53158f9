package com.galbetro.totalcontrol.media;

import org.fourthline.cling.f.a.a.a_2;
import org.fourthline.cling.f.a.b_2;

import java.util.HashMap;

public class MediaRegistry {
    private static HashMap<String, MediaItem> items = new HashMap<>();
    /**
     * Static fields are initialized in textual order. items must stay above this line, or
     * createRootItem would put into a null map.
     */
    private static MediaItem rootItem = createRootItem();

    protected static MediaItem createRootItem() {
        a_2 details = new a_2();
        details.a("0");
        details.b("-1");
        details.c("GNaP MediaServer root directory");
        details.d("GNaP Media Server");
        details.a(true);
        details.b(true);
        details.a(b_2.NOT_WRITABLE);
        details.a(Integer.valueOf(0));

        MediaItem i = new MediaItem("0", details);
        // The root is registered under id "0", so getItem("0") returns it from class load onward.
        items.put("0", i);

        return i;
    }

    public static MediaItem getItem(String id) {
        if (items.containsKey(id))
            return items.get(id);
        else
            return null;
    }

    public static boolean hasItem(String value) {
        return  items.containsKey(value);
    }
}
