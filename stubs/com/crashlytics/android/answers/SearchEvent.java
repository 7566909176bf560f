// Stand-in for the Answers SDK (com.crashlytics.sdk.android:answers) in this build: that SDK is
// not served here.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent {

    public SearchEvent putQuery(String query) {
        attributes.put("query", query);
        return this;
    }
}
