/*
 * Keeps one set of selected draft bill ids per page in a distributed cache, stored as a JSON
 * array. lock and release read the set, change it and write it back with the page timeout.
 * releaseAll drops the key entirely.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * 排程页面锁定（已选）的票据缓存：每个页面一组票据 id
 */
public class DraftBillLockCache {

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("DraftBillLockCache");

    private String cacheKey;

    public DraftBillLockCache(String pageId) {
        // The key combines the account id, a fixed prefix and the page id, so different pages and
        // accounts never share a set.
        this.cacheKey = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "tmc.DraftBillLock", pageId);
    }

    public void lock(Collection<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        Set<Long> lockedIds = getLockedBillIdSet();
        lockedIds.addAll(billIds);
        // Each write renews the expiry for the whole set, not only for the ids just added.
        cache.put(cacheKey, JSON.toJSONString(lockedIds), CacheKeyUtil.getPageCacheKeyTimeout());
    }

    public void release(Collection<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        Set<Long> lockedIds = getLockedBillIdSet();
        lockedIds.removeAll(billIds);
        cache.put(cacheKey, JSON.toJSONString(lockedIds), CacheKeyUtil.getPageCacheKeyTimeout());
    }

    public void releaseAll() {
        cache.remove(cacheKey);
    }

    /**
     * @return 本页面锁定的票据 id（新的可修改集合）
     */
    public Set<Long> getLockedBillIdSet() {
        String lockedIds = cache.get(cacheKey);
        // A missing key yields a new empty set.
        return lockedIds == null ? new HashSet<>() : new HashSet<>(JSON.parseArray(lockedIds, Long.class));
    }
}
