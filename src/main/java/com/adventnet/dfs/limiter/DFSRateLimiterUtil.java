package com.adventnet.dfs.limiter;

import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Per-grid rate limit configs are kept in static maps and one is chosen per call.
 * acquirePermission, the reads of the current config and stats, and the config updates are
 * synchronized on the class.
 */
public class DFSRateLimiterUtil {
    private static final Log LOGGER = LogFactory.getLog(DFSRateLimiterUtil.class.getName());
    /**
     * This storage holds the client ip rate limit configuration on to each grids.
     * If the enabled grids are listed in the below storage then it has the top priority.
     * */
    private static HashMap<String, DFSRateLimiterConfiguration> nnVsClientIpRLConfig = new HashMap<>();

    /**
     * This storage holds the service aware rate limit configuration on to each grids.
     * If the enabled grids are listed in the below storage then it has the second priority.
     * */
    private static HashMap<String, DFSRateLimiterConfiguration> nnVsServiceRLConfig = new HashMap<>();

    /**
     * This storage holds the grid default rate limit configuration on to each grids.
     * If the enabled grids are listed in the below storage then it has the third priority,
     * otherwise the system will use the default one.
     * */
    private static HashMap<String, DFSRateLimiterConfiguration> nnVsGridDefaultRLConfig = new HashMap<>();

    /**
     * These sets hold the grids for which the respective rate limit config is enabled.
     * */
    private static HashSet<String> clientIpRLEnabledGrids = new HashSet<>();
    private static HashSet<String> serviceRLEnabledGrids = new HashSet<>();
    private static HashSet<String> defaultRLEnabledGrids = new HashSet<>();

    /**
     * Each limiter name maps to one shared limiter held by this registry. Names are built from the
     * grid id, the operation name and an optional "DR".
     */
    private static final RateLimiterRegistry RATE_LIMITER_REGISTRY = RateLimiterRegistry.ofDefaults();
    /**
     * The refresh period is one minute, in milliseconds, and is used by the getCustomRLConfig
     * overloads that omit it.
     */
    private static final int LIMIT_REFRESH_TIME = 60000;
    /**
     * A zero wait means a caller that finds no permit is refused at once.
     */
    private static final int TIMED_OUT_DURATION = 0;
    /**
     * This is the fallback config when no tier applies to a grid.
     */
    private static final DFSRateLimiterConfiguration DFS_DEFAULT_RL_CONFIG = DFSRateLimiterConfiguration.ofDefaultRLValues();

    /**
     * This storages holds the current rate limit configurations of the grid.
     * */
    private static HashMap<String, DFSRateLimiterConfiguration> nnVsCurrentDFSRLConfig = new HashMap<>();

    /**
     * This method is used to get the permission for an operation on the given grid.
     *
     * @param nameNodeId         used to fetch the rate limit config
     * @param dfsOperation       used to fetch the rate limit config
     * @param isRemoteConnection whether the remote (DR) rate limiter is used
     * @param rateLimiterWarn    whether to log a warning when 70 % of the limit is used
     * @return true if the permission is acquired
     */
    public static synchronized boolean acquirePermission(String nameNodeId, DFSRLOperationConstants dfsOperation, boolean isRemoteConnection, boolean rateLimiterWarn) {
        // Tiers are checked in order: client ip, then service, then grid default, then
        // DFS_DEFAULT_RL_CONFIG. A tier counts only when the grid is enabled for it and also has a
        // stored config. Enabling without a config, or removing the config while still enabled,
        // falls through to the next tier. Switching tiers rebuilds all limiters of the grid and
        // resets their counts. The method is synchronized on the class, so a config switch and a
        // permit grab never interleave.
        boolean acquirePermission = true;
        String drConnection = isRemoteConnection ? "DR" : "";
        // The grid id is followed by the operation name, with "DR" appended for remote
        // connections. updateCurrentRLConfig builds the same names, so both must change together.
        String rateLimiterName = nameNodeId + dfsOperation.opName + drConnection;
        if (clientIpRLEnabledGrids.contains(nameNodeId) && nnVsClientIpRLConfig.containsKey(nameNodeId)) {
            updateCurrentRLConfig(nameNodeId, nnVsClientIpRLConfig.get(nameNodeId));
            if (rateLimiterWarn) {
                // The warning is checked before this call takes its permit, so it reflects usage
                // up to the previous call.
                printWarningLog(nameNodeId, dfsOperation.opName, drConnection);
            }
            // When the limiter has a zero timeout, this returns false at once if no permit is
            // left, instead of waiting for the next period.
            acquirePermission = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).acquirePermission();
            if (!acquirePermission) {
                pushDebugLog(nameNodeId, dfsOperation, isRemoteConnection);
            }
            return acquirePermission;
        } else if (serviceRLEnabledGrids.contains(nameNodeId) && nnVsServiceRLConfig.containsKey(nameNodeId)) {
            updateCurrentRLConfig(nameNodeId, nnVsServiceRLConfig.get(nameNodeId));
            if (rateLimiterWarn) {
                printWarningLog(nameNodeId, dfsOperation.opName, drConnection);
            }
            acquirePermission = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).acquirePermission();
            if (!acquirePermission) {
                pushDebugLog(nameNodeId, dfsOperation, isRemoteConnection);
            }
            return acquirePermission;
        } else if (defaultRLEnabledGrids.contains(nameNodeId) && nnVsGridDefaultRLConfig.containsKey(nameNodeId)) {
            updateCurrentRLConfig(nameNodeId, nnVsGridDefaultRLConfig.get(nameNodeId));
            if (rateLimiterWarn) {
                printWarningLog(nameNodeId, dfsOperation.opName, drConnection);
            }
            acquirePermission = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).acquirePermission();
            if (!acquirePermission) {
                pushDebugLog(nameNodeId, dfsOperation, isRemoteConnection);
            }
            return acquirePermission;
        } else {
            // No tier applies, so the built-in defaults are applied. This is also the path for a
            // grid seen for the first time with nothing enabled.
            updateCurrentRLConfig(nameNodeId, DFS_DEFAULT_RL_CONFIG);
            if (rateLimiterWarn) {
                printWarningLog(nameNodeId, dfsOperation.opName, drConnection);
            }
            acquirePermission = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).acquirePermission();
            if (!acquirePermission) {
                pushDebugLog(nameNodeId, dfsOperation, isRemoteConnection);
            }
            return acquirePermission;
        }
    }

    private static synchronized RateLimitStats getCurrentRLStats(String nameNodeId, DFSRLOperationConstants dfsOperation) {
        // Only the local limiter is read here. The "DR" limiter of the same operation is never
        // reported.
        String rateLimiterName = nameNodeId + dfsOperation.getOpName();
        int currentLimitForPeriod = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).getRateLimiterConfig().getLimitForPeriod();
        int availableLimitForPeriod = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).getMetrics().getAvailablePermissions();
        // A limit of 100 with 25 permits available gives 75 used. The reads are separate calls
        // made under the class lock, so no acquire runs between them.
        int usedLimitForPeriod = currentLimitForPeriod - availableLimitForPeriod;
        long period = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).getRateLimiterConfig().getLimitRefreshPeriod().getSeconds();
        return new RateLimitStats(availableLimitForPeriod, usedLimitForPeriod, currentLimitForPeriod, period);
    }

    /**
     * This method is used to get the write APIs used limit and available limit details.
     *
     * @param nameNodeId - name nodeId of grid
     * @return return the stats holder object
     */
    public static RateLimitStats getWriteStats(String nameNodeId) {
        return getCurrentRLStats(nameNodeId, DFSRLOperationConstants.WRITE);
    }

    /**
     * This method is used to get the read APIs used limit and available limit details.
     *
     * @param nameNodeId - name nodeId of grid
     * @return return the stats holder object
     */
    public static RateLimitStats getReadStats(String nameNodeId) {
        return getCurrentRLStats(nameNodeId, DFSRLOperationConstants.READ);
    }

    /**
     * This method is used to get the delete APIs used limit and available limit details.
     *
     * @param nameNodeId - name nodeId of grid
     * @return return the stats holder object
     */
    public static RateLimitStats getDeleteStats(String nameNodeId) {
        return getCurrentRLStats(nameNodeId, DFSRLOperationConstants.DELETE);
    }

    /**
     * This method is used to get the list APIs used limit and available limit details.
     *
     * @param nameNodeId - name nodeId of grid
     * @return return the stats holder object
     */
    public static RateLimitStats getListStats(String nameNodeId) {
        return getCurrentRLStats(nameNodeId, DFSRLOperationConstants.LIST);
    }

    /**
     * This method is used to get the other APIs used limit and available limit details.
     *
     * @param nameNodeId - name nodeId of grid
     * @return return the stats holder object
     */
    public static RateLimitStats getOtherStats(String nameNodeId) {
        return getCurrentRLStats(nameNodeId, DFSRLOperationConstants.OTHER);
    }

    /**
     * This method is used to get the atomic APIs used limit and available limit details.
     *
     * @param nameNodeId - name nodeId of grid
     * @return return the stats holder object
     */
    public static RateLimitStats getAtomicStats(String nameNodeId) {
        return getCurrentRLStats(nameNodeId, DFSRLOperationConstants.ATOMIC);
    }

    /**
     * Logs a warning when 70 % of the limit of the operation is used.
     *
     * @param nameNodeId   name node id of the grid
     * @param dfsOperation operation name
     * @param drConnection "DR" for remote connections, empty otherwise
     */
    private static void printWarningLog(String nameNodeId, String dfsOperation, String drConnection) {
        String rateLimiterName = nameNodeId + dfsOperation + drConnection;
        int currentLimitForPeriod;
        int availableLimitForPeriod;
        int usedLimitForPeriod;
        long period;
        currentLimitForPeriod = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).getRateLimiterConfig().getLimitForPeriod();
        availableLimitForPeriod = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).getMetrics().getAvailablePermissions();
        usedLimitForPeriod = currentLimitForPeriod - availableLimitForPeriod;
        // getSeconds truncates, so a 60000 ms period reports 60 and any period under one second
        // reports 0.
        period = RATE_LIMITER_REGISTRY.rateLimiter(rateLimiterName).getRateLimiterConfig().getLimitRefreshPeriod().getSeconds();

        // With a limit of 100 and 30 permits left, used is 70, and 70 >= 70.0 logs the warning.
        // With 31 left it stays silent.
        if (usedLimitForPeriod >= currentLimitForPeriod * .70) {
            LOGGER.warn("70 % limit has crossed for operation:" + dfsOperation + " dfsgrid:" + nameNodeId + ", DC:" + drConnection + ", Available Limit:" + availableLimitForPeriod + "/" + currentLimitForPeriod + "per " + period + " seconds");
        }
    }

    /**
     * Recreates the grid's rate limiters when the given configuration differs from the current one.
     *
     * @param nameNodeId                  name node id of the grid
     * @param dfsRateLimiterConfiguration configuration to apply
     */
    private static void updateCurrentRLConfig(String nameNodeId, DFSRateLimiterConfiguration dfsRateLimiterConfiguration) {
        // compareTo returns true here when both configurations match. Returning early keeps the
        // existing limiters and their remaining permits, because the rebuild below refills every
        // limiter to its full limit.
        if (nnVsCurrentDFSRLConfig.containsKey(nameNodeId) && nnVsCurrentDFSRLConfig.get(nameNodeId).compareTo(dfsRateLimiterConfiguration)) {
            return;
        }

        // The local and the "DR" limiter of every operation are rebuilt together, so a grid never
        // mixes limits from two configurations.
        for (DFSRLOperationConstants dfsrlOperationConstants : DFSRLOperationConstants.values()) {
            String eachOpName = nameNodeId + dfsrlOperationConstants.opName;
            String eachOpNameDR = nameNodeId + dfsrlOperationConstants.opName + "DR";
            // The registry hands back an existing limiter and ignores a new config for a name it
            // already holds, so each name is removed before it is registered again with the new
            // limits.
            RATE_LIMITER_REGISTRY.remove(eachOpName);
            RATE_LIMITER_REGISTRY.remove(eachOpNameDR);
            RATE_LIMITER_REGISTRY.rateLimiter(eachOpName, dfsRateLimiterConfiguration.getRLConfig(dfsrlOperationConstants.getOpCode()));
            RATE_LIMITER_REGISTRY.rateLimiter(eachOpNameDR, dfsRateLimiterConfiguration.getRemoteRLConfig(dfsrlOperationConstants.getOpCode()));
        }
        // This is recorded only after all limiters are rebuilt. acquirePermission, pushDebugLog
        // and the getters read this map as the config in force.
        nnVsCurrentDFSRLConfig.put(nameNodeId, dfsRateLimiterConfiguration);
    }

    /**
     * This method returns the current rate limit value of the operation which is passed by the op code
     *
     * @param nameNodeId         - name node id of the grid
     * @param opCode             - operations code
     * @param isRemoteConnection - whether the remote (DR) limit is returned
     * @return - current limit of the operation
     */
    public static synchronized int getCurrentLimitByOPCode(String nameNodeId, int opCode, boolean isRemoteConnection) {
        // Nothing is recorded before the grid's first acquirePermission. Until then the built-in
        // default limit is returned, even if a tier config is already stored.
        if (nnVsCurrentDFSRLConfig.containsKey(nameNodeId)) {
            return nnVsCurrentDFSRLConfig.get(nameNodeId).getLimit(opCode, isRemoteConnection);
        } else {
            return DFS_DEFAULT_RL_CONFIG.getLimit(opCode, isRemoteConnection);
        }
    }

    /**
     * This method returns the current rate limit configuration of the grid.
     *
     * @param nameNodeId - name node id of the grid
     * @return - current rate limit config
     */
    public static synchronized DFSRateLimiterConfiguration getCurrentDFSRLConfig(String nameNodeId) {
        // This returns the config last applied by acquirePermission, not a config that was stored
        // but not yet used. The built-in default is returned when none was applied.
        if (nnVsCurrentDFSRLConfig.containsKey(nameNodeId)) {
            return nnVsCurrentDFSRLConfig.get(nameNodeId);
        } else {
            return DFS_DEFAULT_RL_CONFIG;
        }
    }

    /*Helper methods*/

    /**
     * This is used to get the rate limit configuration.
     * 60 seconds and 0 timeout duration is used by default.
     *
     * @param limit limit for period
     * @return rate limiter config
     */
    public static RateLimiterConfig getCustomRLConfig(int limit) {
        // A 60000 ms refresh makes this a per-minute limit. A zero timeout makes a caller that
        // finds no permit get false immediately rather than block.
        return getCustomRLConfig(limit, LIMIT_REFRESH_TIME, TIMED_OUT_DURATION);
    }

    /**
     * This is used to get the rate limit configuration.
     * 0 timeout duration is used by default.
     *
     * @param limits           limit for period
     * @param limitRefreshTime refresh period in milliseconds
     * @return rate limiter config
     */
    public static RateLimiterConfig getCustomRLConfig(int limits, int limitRefreshTime) {
        return getCustomRLConfig(limits, limitRefreshTime, TIMED_OUT_DURATION);
    }

    /**
     * This is used to get the rate limit configuration.
     *
     * @param limits           limit for period
     * @param limitRefreshTime refresh period in milliseconds
     * @param timedOutDuration timeout duration in milliseconds
     * @return rate limiter config
     */
    public static RateLimiterConfig getCustomRLConfig(int limits, int limitRefreshTime, int timedOutDuration) {
        // Both durations are taken in milliseconds, so up to limits permits are handed out per
        // limitRefreshTime ms.
        return RateLimiterConfig.custom()
                .limitForPeriod(limits)
                .limitRefreshPeriod(Duration.ofMillis(limitRefreshTime))
                .timeoutDuration(Duration.ofMillis(timedOutDuration))
                .build();
    }

    /**
     * This method is used to update the hold of the grid with given ID.
     * By this method we can enable and disable the grid default rate limit of the grid based on the user config.
     *
     * @param nameNodeId name node id of the grid
     * @param isEnabled  whether the rate limit is enabled
     */
    public static synchronized void updateGridDefaultRLEnabledGrid(String nameNodeId, boolean isEnabled) {
        // Membership alone changes nothing until a grid default config is also stored with
        // updateDefaultRLConfigs. The change is picked up on the grid's next acquirePermission.
        if (isEnabled) {
            defaultRLEnabledGrids.add(nameNodeId);
        } else {
            defaultRLEnabledGrids.remove(nameNodeId);
        }
    }

    /**
     * This method is used to update the hold of the grid with given ID.
     * By this method we can enable and disable the service aware rate limit of the grid based on the user config.
     *
     * @param nameNodeId name node id of the grid
     * @param isEnabled  whether the rate limit is enabled
     */
    public static synchronized void updateServiceRLEnabledGrid(String nameNodeId, boolean isEnabled) {
        if (isEnabled) {
            serviceRLEnabledGrids.add(nameNodeId);
        } else {
            serviceRLEnabledGrids.remove(nameNodeId);
        }
    }


    /**
     * This method is used to update the hold of the grid with given ID.
     * By this method we can enable and disable the client ip rate limit of the grid based on the user config.
     *
     * @param nameNodeId name node id of the grid
     * @param isEnabled  whether the rate limit is enabled
     */
    public static synchronized void updateClientIpRLEnabledGrid(String nameNodeId, boolean isEnabled) {
        if (isEnabled) {
            clientIpRLEnabledGrids.add(nameNodeId);
        } else {
            clientIpRLEnabledGrids.remove(nameNodeId);
        }
    }

    /**
     * This method is used to update the Grid Default Rate Limit Configurations into the static storage.
     * The configured rate limit config has the third priority in dynamic rate limit configurations.
     *
     * @param nameNodeId           name node id of the grid
     * @param gridDefaultRLConfigs rate limit configs as JSON
     */
    public static synchronized void updateDefaultRLConfigs(String nameNodeId, JSONObject gridDefaultRLConfigs) {
        DFSRateLimiterConfiguration newDFSRLConfig = DFSRateLimiterConfiguration.customRLValues()
                .ofRLJSONConfig(gridDefaultRLConfigs)
                .build();

        if (nnVsGridDefaultRLConfig.containsKey(nameNodeId)) {
            DFSRateLimiterConfiguration oldDFSRLConfig = nnVsGridDefaultRLConfig.get(nameNodeId);
            // An equal config is left in place rather than replaced. The new limits reach the
            // limiters only on the grid's next acquirePermission, which rebuilds them and resets
            // their counts.
            if (!oldDFSRLConfig.compareTo(newDFSRLConfig)) {
                nnVsGridDefaultRLConfig.put(nameNodeId, newDFSRLConfig);
            }
        } else {
            nnVsGridDefaultRLConfig.put(nameNodeId, newDFSRLConfig);
        }
    }

    /**
     * This method is used to update the Service Rate Limit Configurations into the static storage.
     * The configured rate limit config has the second priority in dynamic rate limit configurations.
     *
     * @param nameNodeId       name node id of the grid
     * @param serviceRLConfigs rate limit configs as JSON
     */
    public static synchronized void updateServiceRLConfigs(String nameNodeId, JSONObject serviceRLConfigs) {
        DFSRateLimiterConfiguration newDFSRLConfig = DFSRateLimiterConfiguration.customRLValues()
                .ofRLJSONConfig(serviceRLConfigs)
                .build();

        if (nnVsServiceRLConfig.containsKey(nameNodeId)) {
            DFSRateLimiterConfiguration oldDFSRLConfig = nnVsServiceRLConfig.get(nameNodeId);
            // The config is replaced only when it differs, and it takes effect on the grid's next
            // acquirePermission.
            if (!oldDFSRLConfig.compareTo(newDFSRLConfig)) {
                nnVsServiceRLConfig.put(nameNodeId, newDFSRLConfig);
            }
        } else {
            nnVsServiceRLConfig.put(nameNodeId, newDFSRLConfig);
        }
    }

    /**
     * This method is used to update the ClientIp Rate Limit Configurations into the static storage.
     * The configured rate limit config has the top priority in dynamic rate limit configurations.
     *
     * @param nameNodeId       name node id of the grid
     * @param serviceRLConfigs rate limit configs as JSON
     */
    public static synchronized void updateClientIpRLConfigs(String nameNodeId, JSONObject serviceRLConfigs) {
        DFSRateLimiterConfiguration newDFSRLConfig = DFSRateLimiterConfiguration.customRLValues()
                .ofRLJSONConfig(serviceRLConfigs)
                .build();

        if (nnVsClientIpRLConfig.containsKey(nameNodeId)) {
            DFSRateLimiterConfiguration oldDFSRLConfig = nnVsClientIpRLConfig.get(nameNodeId);
            // The config is replaced only when it differs, and it takes effect on the grid's next
            // acquirePermission.
            if (!oldDFSRLConfig.compareTo(newDFSRLConfig)) {
                nnVsClientIpRLConfig.put(nameNodeId, newDFSRLConfig);
            }
        } else {
            nnVsClientIpRLConfig.put(nameNodeId, newDFSRLConfig);
        }
    }

    /**
     * Without a stored config the grid falls to the next tier on its next acquirePermission, even
     * if it stays enabled for the service tier.
     */
    public static synchronized void removeServiceRLConfigs(String nameNodeId) {
        nnVsServiceRLConfig.remove(nameNodeId);
    }

    /**
     * Without a stored config the grid falls to the service or default tier on its next
     * acquirePermission, even if client ip limiting stays enabled.
     */
    public static synchronized void removeClientIpRLConfigs(String nameNodeId) {
        nnVsClientIpRLConfig.remove(nameNodeId);
    }

    private static void pushDebugLog(String nameNodeId, DFSRLOperationConstants dfsOperation, boolean isRemoteConnection) {
        String drConnection = isRemoteConnection ? "DR" : "";

        // This is reached only after updateCurrentRLConfig has recorded a config for the grid, so
        // the lookup finds an entry. The limit is printed against the refresh time in
        // milliseconds.
        LOGGER.debug("The Current Threshold limit for the " + dfsOperation.opName + " operations : " + (nnVsCurrentDFSRLConfig.get(nameNodeId).getLimit(dfsOperation.opCode, isRemoteConnection) + "/" + nnVsCurrentDFSRLConfig.get(nameNodeId).getLimitRefreshTime()) + "ms available permit : " + RATE_LIMITER_REGISTRY.rateLimiter(nameNodeId + dfsOperation.opName + drConnection).getMetrics().getAvailablePermissions() + " number of threads currently blocked : " + RATE_LIMITER_REGISTRY.rateLimiter(nameNodeId + dfsOperation.opName + drConnection).getMetrics().getNumberOfWaitingThreads());
    }
}
