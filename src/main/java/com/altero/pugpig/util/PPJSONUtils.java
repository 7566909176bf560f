package com.altero.pugpig.util;

import android.os.Build;

import org.json.JSONArray;

import java.lang.reflect.Field;
import java.util.List;

public class PPJSONUtils {

    /**
     * JSONArray.remove exists only from API 19; before that the item is taken out of the array's
     * backing list.
     */
    public static void removeArrayItem(JSONArray array, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            array.remove(index);
        } else {
            try {
                Field values = JSONArray.class.getDeclaredField("values");
                values.setAccessible(true);
                ((List) values.get(array)).remove(index);
            } catch (Exception e) {
                PPLog.Log("PPJSONUtils: cannot remove item %d (%s)", index, e);
            }
        }
    }
}
