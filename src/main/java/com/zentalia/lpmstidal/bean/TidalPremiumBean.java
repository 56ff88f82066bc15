package com.zentalia.lpmstidal.bean;

/**
 * The answer of TIDAL's subscription request: the plan (its type, e.g. HIFI or PREMIUM), its
 * status and the best sound quality it allows.
 */
public class TidalPremiumBean {
    private String status;
    private String highestSoundQuality;
    private SubscriptionBean subscription;

    public String getStatus() {
        return status;
    }

    public String getHighestSoundQuality() {
        return highestSoundQuality;
    }

    public SubscriptionBean getSubscription() {
        return subscription;
    }

    /** The subscribed plan. */
    public static class SubscriptionBean {
        private String type;
        private int offlineGracePeriod;

        public String getType() {
            return type;
        }

        public int getOfflineGracePeriod() {
            return offlineGracePeriod;
        }
    }
}
