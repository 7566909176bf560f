// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. An action value wraps a value from a push's actions.
package com.urbanairship.actions;

public class ActionValue {

    private final Object value;

    public ActionValue(Object value) {
        this.value = value;
    }

    /**
     * The value if it is a string, else null.
     */
    public String getString() {
        return value instanceof String ? (String) value : null;
    }
}
