// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. The options keep what the builder was given.
package com.urbanairship;

public class AirshipConfigOptions {

    final String developmentAppKey;
    final String developmentAppSecret;
    final String productionAppKey;
    final String productionAppSecret;
    final boolean inProduction;
    final String fcmSenderId;
    final int notificationIcon;
    final int developmentLogLevel;
    final int productionLogLevel;

    private AirshipConfigOptions(Builder builder) {
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        inProduction = builder.inProduction;
        fcmSenderId = builder.fcmSenderId;
        notificationIcon = builder.notificationIcon;
        developmentLogLevel = builder.developmentLogLevel;
        productionLogLevel = builder.productionLogLevel;
    }

    public static class Builder {
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;
        private String fcmSenderId;
        private int notificationIcon;
        /**
         * Unset log levels stay 0 here, while the real builder defaults to debug for development
         * and error for production.
         */
        private int developmentLogLevel;
        private int productionLogLevel;

        public Builder setDevelopmentAppKey(String developmentAppKey) {
            this.developmentAppKey = developmentAppKey;
            return this;
        }

        public Builder setDevelopmentAppSecret(String developmentAppSecret) {
            this.developmentAppSecret = developmentAppSecret;
            return this;
        }

        public Builder setProductionAppKey(String productionAppKey) {
            this.productionAppKey = productionAppKey;
            return this;
        }

        public Builder setProductionAppSecret(String productionAppSecret) {
            this.productionAppSecret = productionAppSecret;
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public Builder setFcmSenderId(String fcmSenderId) {
            this.fcmSenderId = fcmSenderId;
            return this;
        }

        public Builder setNotificationIcon(int notificationIcon) {
            this.notificationIcon = notificationIcon;
            return this;
        }

        public Builder setDevelopmentLogLevel(int developmentLogLevel) {
            this.developmentLogLevel = developmentLogLevel;
            return this;
        }

        public Builder setProductionLogLevel(int productionLogLevel) {
            this.productionLogLevel = productionLogLevel;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
