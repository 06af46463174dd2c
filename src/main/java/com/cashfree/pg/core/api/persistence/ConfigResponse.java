/*
 * Builds the whole nesting of feature switches from three booleans in one constructor.
 * FeatureConfig wraps CFFeaturesConfig, which holds the NFC and recording flags plus an
 * AutoOTPReadConfig with the web OTP flag. The nested classes have package-private constructors,
 * so code outside this package cannot build them. Every field is final, so a response never
 * changes after it is made.
 */
package com.cashfree.pg.core.api.persistence;

/**
 * The feature switches of a checkout, read as
 * getFeatureConfig().getCFFeaturesConfig().
 */
public final class ConfigResponse {
    private final FeatureConfig featureConfig;

    /**
     * Example: new ConfigResponse(true, false, true) reads back isNfcCardReadEnabled true,
     * isRecordingAllowed false, and getAutoOTPReadConfig().isOTPAutoReadWebEnabled() true.
     */
    public ConfigResponse(boolean nfcCardReadEnabled, boolean recordingAllowed, boolean otpAutoReadWebEnabled) {
        featureConfig = new FeatureConfig(new CFFeaturesConfig(nfcCardReadEnabled, recordingAllowed,
                new AutoOTPReadConfig(otpAutoReadWebEnabled)));
    }

    public FeatureConfig getFeatureConfig() {
        return featureConfig;
    }

    /**
     * The middle layer holds nothing but the features object.
     */
    public static final class FeatureConfig {
        private final CFFeaturesConfig cfFeaturesConfig;

        FeatureConfig(CFFeaturesConfig cfFeaturesConfig) {
            this.cfFeaturesConfig = cfFeaturesConfig;
        }

        public CFFeaturesConfig getCFFeaturesConfig() {
            return cfFeaturesConfig;
        }
    }

    public static final class CFFeaturesConfig {
        private final boolean nfcCardReadEnabled;
        private final boolean recordingAllowed;
        private final AutoOTPReadConfig autoOTPReadConfig;

        CFFeaturesConfig(boolean nfcCardReadEnabled, boolean recordingAllowed, AutoOTPReadConfig autoOTPReadConfig) {
            this.nfcCardReadEnabled = nfcCardReadEnabled;
            this.recordingAllowed = recordingAllowed;
            this.autoOTPReadConfig = autoOTPReadConfig;
        }

        public boolean isNfcCardReadEnabled() {
            return nfcCardReadEnabled;
        }

        public boolean isRecordingAllowed() {
            return recordingAllowed;
        }

        public AutoOTPReadConfig getAutoOTPReadConfig() {
            return autoOTPReadConfig;
        }
    }

    public static final class AutoOTPReadConfig {
        private final boolean otpAutoReadWebEnabled;

        AutoOTPReadConfig(boolean otpAutoReadWebEnabled) {
            this.otpAutoReadWebEnabled = otpAutoReadWebEnabled;
        }

        public boolean isOTPAutoReadWebEnabled() {
            return otpAutoReadWebEnabled;
        }
    }
}
