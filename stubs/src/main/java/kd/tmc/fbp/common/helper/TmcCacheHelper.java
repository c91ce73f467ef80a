// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.helper.TmcCacheHelper: the treasury's sessionless cache (in-process, with time-outs).
package kd.tmc.fbp.common.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class TmcCacheHelper {
    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("tmc");
    }
}
