package com.adventnet.dfs.limiter;

/**
 * This class holds the rate limit stats of the operation.
 */
public class RateLimitStats {
    /**
     * The snapshot is taken once at construction, and its values do not follow later acquires.
     */
    private final int availableLimit;
    /**
     * This equals limitForPeriod minus availableLimit at the time the snapshot was taken.
     */
    private final int usedLimit;
    private final int limitForPeriod;
    /**
     * The value is in whole seconds, truncated from the limiter's refresh period.
     */
    private final long refreshTime;

    /**
     * The constructor is package-private, so only code in this package creates these.
     */
    RateLimitStats(int availableLimit, int usedLimit, int limitForPeriod, long refreshTime) {
        this.availableLimit = availableLimit;
        this.usedLimit = usedLimit;
        this.limitForPeriod = limitForPeriod;
        this.refreshTime = refreshTime;
    }

    /**
     * This method will be used to get the used limit in the current rate limit period.
     * @return used limit
     */
    public int getUsedLimit() {
        return usedLimit;
    }

    /**
     * This method will be used to get the available limit in the current rate limit period.
     * @return available limit
     */
    public int getAvailableLimit() {
        return availableLimit;
    }

    /**
     * This method will be used to get the current limit in the current rate limit period.
     * @return current limit
     */
    public int getLimitForPeriod() {
        return limitForPeriod;
    }

    /**
     * This method will be used to get the period refresh time of the rate limit in seconds.
     * @return refresh time
     */
    public long getRefreshTime() {
        // in seconds
        return refreshTime;
    }
}
