// Stand-in for the Kingdee Cosmic platform's kd.bos.cache.CacheFactory: one in-process cache per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Regions live in this JVM's memory here, while the platform's DistributeSessionlessCache is
 * shared between servers.
 */
public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new LocalSessionlessCache());
    }
}
