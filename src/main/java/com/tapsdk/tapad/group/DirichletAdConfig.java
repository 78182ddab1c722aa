/*
 * Immutable holder of the app's SDK settings, built through the nested Builder. DirichletSdk.init
 * reads it to create each network's adapter init config and passes its debug flag into every
 * adapter binding.
 */
package com.tapsdk.tapad.group;

/**
 * The app's SDK settings.
 */
public final class DirichletAdConfig {

    /**
     * Stays 0 when withMediaId is never called.
     */
    public final long mediaId;
    public final String mediaName;
    public final String mediaKey;
    public final String gameChannel;
    public final boolean debug;
    public final boolean shakeEnabled;
    public final DirichletAdCustomController customController;
    public final String tapClientId;

    /**
     * Copies each builder field once, so later changes to the builder do not alter a config
     * already built.
     */
    private DirichletAdConfig(Builder builder) {
        mediaId = builder.mediaId;
        mediaName = builder.mediaName;
        mediaKey = builder.mediaKey;
        gameChannel = builder.gameChannel;
        debug = builder.debug;
        shakeEnabled = builder.shakeEnabled;
        customController = builder.customController;
        tapClientId = builder.tapClientId;
    }

    public static final class Builder {
        private long mediaId;
        /**
         * Text fields start empty. Unlike DirichletAdRequest.Builder, these with-methods store a
         * null argument as given.
         */
        private String mediaName = "";
        private String mediaKey = "";
        private String gameChannel = "";
        private boolean debug;
        /**
         * Shake starts enabled and is turned off only through shakeEnabled(false).
         */
        private boolean shakeEnabled = true;
        /**
         * The default overrides nothing, so every device-data question answers allowed until the
         * app supplies its own controller.
         */
        private DirichletAdCustomController customController = new DirichletAdCustomController() { };
        private String tapClientId = "";

        public Builder withMediaId(long mediaId) { this.mediaId = mediaId; return this; }

        public Builder withMediaName(String mediaName) { this.mediaName = mediaName; return this; }

        public Builder withMediaKey(String mediaKey) { this.mediaKey = mediaKey; return this; }

        public Builder withGameChannel(String gameChannel) { this.gameChannel = gameChannel; return this; }

        public Builder enableDebug(boolean debug) { this.debug = debug; return this; }

        public Builder shakeEnabled(boolean shakeEnabled) { this.shakeEnabled = shakeEnabled; return this; }

        /**
         * A null controller is stored as passed, with no fallback to the default.
         */
        public Builder withCustomController(DirichletAdCustomController controller) {
            this.customController = controller;
            return this;
        }

        public Builder withTapClientId(String tapClientId) { this.tapClientId = tapClientId; return this; }

        public DirichletAdConfig build() {
            return new DirichletAdConfig(this);
        }
    }
}
