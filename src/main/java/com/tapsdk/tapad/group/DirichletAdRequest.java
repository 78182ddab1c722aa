/*
 * Immutable description of one ad request, built with the nested Builder and passed whole to each
 * adapter loader. DirichletAdNative.loadBannerAd also takes its render size from the accepted view
 * width and height.
 */
package com.tapsdk.tapad.group;

/**
 * What the app asks an ad for.
 */
public final class DirichletAdRequest {

    /**
     * The ad slot to fill; 0 when withSpaceId is never called.
     */
    public final long spaceId;
    /** Extra targeting, as "key=value" pairs joined by "&". */
    public final String query;
    public final String userId;
    public final String extra1;
    public final String rewardName;
    public final int rewardAmount;
    /**
     * Both values are -1 until withExpressViewAcceptedSize sets them, and the image size pair
     * behaves the same way.
     */
    public final int expressViewAcceptedWidth;
    public final int expressViewAcceptedHeight;
    public final int expressImageAcceptedWidth;
    public final int expressImageAcceptedHeight;
    public final long minaId;
    /** Seconds between banner refreshes. */
    public final int slideInternal;

    /**
     * Copies each builder field once, so a built request does not change if the builder is reused.
     */
    private DirichletAdRequest(Builder builder) {
        spaceId = builder.spaceId;
        query = builder.query;
        userId = builder.userId;
        extra1 = builder.extra1;
        rewardName = builder.rewardName;
        rewardAmount = builder.rewardAmount;
        expressViewAcceptedWidth = builder.expressViewAcceptedWidth;
        expressViewAcceptedHeight = builder.expressViewAcceptedHeight;
        expressImageAcceptedWidth = builder.expressImageAcceptedWidth;
        expressImageAcceptedHeight = builder.expressImageAcceptedHeight;
        minaId = builder.minaId;
        slideInternal = builder.slideInternal;
    }

    public static final class Builder {
        private long spaceId;
        /**
         * Each String field starts empty, and its with-method turns null into an empty string, so
         * a built request never holds a null text field.
         */
        private String query = "";
        private String userId = "";
        private String extra1 = "";
        private String rewardName = "";
        /**
         * rewardAmount, minaId and slideInternal stay 0 unless set.
         */
        private int rewardAmount;
        private int expressViewAcceptedWidth = -1;
        private int expressViewAcceptedHeight = -1;
        private int expressImageAcceptedWidth = -1;
        private int expressImageAcceptedHeight = -1;
        private long minaId;
        private int slideInternal;

        public Builder withSpaceId(long spaceId) { this.spaceId = spaceId; return this; }

        public Builder withQuery(String query) { this.query = query == null ? "" : query; return this; }

        public Builder withUserId(String userId) { this.userId = userId == null ? "" : userId; return this; }

        public Builder withExtra1(String extra1) { this.extra1 = extra1 == null ? "" : extra1; return this; }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName == null ? "" : rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) { this.rewardAmount = rewardAmount; return this; }

        /**
         * Width and height are always set as a pair, and neither value is checked, so 0 or
         * negative sizes pass through.
         */
        public Builder withExpressViewAcceptedSize(int width, int height) {
            expressViewAcceptedWidth = width;
            expressViewAcceptedHeight = height;
            return this;
        }

        public Builder withExpressImageAcceptedSize(int width, int height) {
            expressImageAcceptedWidth = width;
            expressImageAcceptedHeight = height;
            return this;
        }

        public Builder withMinaId(long minaId) { this.minaId = minaId; return this; }

        /**
         * Taken as seconds, matching slideInternal's field comment; 0 when unset.
         */
        public Builder withSlideInternal(int seconds) { this.slideInternal = seconds; return this; }

        public DirichletAdRequest build() {
            return new DirichletAdRequest(this);
        }
    }
}
