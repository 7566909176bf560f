// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. A custom event keeps its name and value.
package com.urbanairship.analytics;

public class CustomEvent {

    private final String eventName;
    private final Double eventValue;

    private CustomEvent(Builder builder) {
        eventName = builder.eventName;
        eventValue = builder.eventValue;
    }

    @Override
    public String toString() {
        return "CustomEvent " + eventName + (eventValue != null ? " value " + eventValue : "");
    }

    public static class Builder {
        private final String eventName;
        private Double eventValue;

        public Builder(String eventName) {
            this.eventName = eventName;
        }

        public Builder setEventValue(double value) {
            // NaN and infinity are kept here; the real builder throws NumberFormatException for
            // them.
            eventValue = value;
            return this;
        }

        public CustomEvent build() {
            return new CustomEvent(this);
        }
    }
}
