// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.cache.CacheKeyUtil: the account id for cache keys and the page cache time-out (seconds).
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return 3600;
    }
}
