package com.zalrebex.zangi.items;

/**
 * An image offered for choosing (e.g. a chat background): its id and where to load it from.
 */
public class SelectableItem {

    private final String id;
    private final String url;

    public SelectableItem(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /** Order of the grid: by id; items without an id last. */
    public static int compare(SelectableItem a, SelectableItem b) {
        if (a.id == null) {
            return b.id == null ? 0 : 1;
        }
        if (b.id == null) {
            return -1;
        }
        return a.id.compareTo(b.id);
    }
}
