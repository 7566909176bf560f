// Stand-in for the Answers SDK (com.crashlytics.sdk.android:answers) in this build: that SDK is
// not served here. An event keeps the attributes it is given.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent {

    /**
     * Attributes are not checked here; Answers limits their count and length.
     */
    final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
