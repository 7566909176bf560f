// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. It collects tag group changes and applies them to the push
// manager.
package com.urbanairship.push;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TagGroupsEditor {

    private final PushManager pushManager;
    private final Map<String, Set<String>> pending = new LinkedHashMap<String, Set<String>>();

    TagGroupsEditor(PushManager pushManager) {
        this.pushManager = pushManager;
    }

    public TagGroupsEditor setTag(String tagGroup, String tag) {
        pending.put(tagGroup, Collections.singleton(tag));
        return this;
    }

    public TagGroupsEditor setTags(String tagGroup, Set<String> tags) {
        pending.put(tagGroup, tags);
        return this;
    }

    /**
     * Applied at once here; the SDK queues tag group changes and uploads them to its server.
     */
    public void apply() {
        for (Map.Entry<String, Set<String>> entry : pending.entrySet()) {
            pushManager.setTagGroup(entry.getKey(), entry.getValue());
        }
        pending.clear();
    }
}
