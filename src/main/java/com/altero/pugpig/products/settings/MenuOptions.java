/*
 * Holds the ordered menu rows. The list keeps insertion order for the list adapter, and the map
 * indexes the same Item objects by id; add and clear keep both in step. With a duplicate id the
 * list holds both items, but get(String) returns the last one added.
 */
package com.altero.pugpig.products.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuOptions {

    private final List<Item> list = new ArrayList<>();
    private final Map<String, Item> map = new HashMap<>();

    private void add(Item item) {
        list.add(item);
        map.put(item.id, item);
    }

    public void add(String id, String label) {
        add(new Item(id, label));
    }

    public void clear() {
        list.clear();
        map.clear();
    }

    public Item get(int index) {
        // Returns null for an index past the end; a negative index still reaches list.get and
        // throws.
        return list.size() > index ? list.get(index) : null;
    }

    public Item get(String id) {
        return map.get(id);
    }

    public List<Item> list() {
        return list;
    }

    public static class Item {
        public final String  id;
        public final String content;

        public Item(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            // ArrayAdapter labels each row from toString, so the row shows content.
            return content;
        }
    }
}
