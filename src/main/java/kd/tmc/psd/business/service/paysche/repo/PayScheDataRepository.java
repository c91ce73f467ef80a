/*
 * Keeps one page's payment-schedule working data in a shared distributed cache. For each summary
 * id it stores a summary object, a list of serialized calculation rows and a map from row id to
 * list position; per page it also stores the list of all summary ids, the current summary id and a
 * dimension type. saveAll must populate the keys before any read, because reads throw
 * KDBizException when a key is missing. Full list reads recompute each bill row's e_balance from
 * batch totals. Every key written here is added to a per-page key set so clearCache can drop them
 * together. Summary id -1 holds rows outside any summary.
 */
package kd.tmc.psd.business.service.paysche.repo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * Redis缓存操作入口对象。
 */
public class PayScheDataRepository<T extends SumScheData> {

    /**
     * Part of every key, so different pages in the same account never read each other's data.
     */
    private String pageId;
    /**
     * Target type for fastjson when reading summaries back; T is erased at runtime, so the caller
     * supplies the concrete type.
     */
    private Type sumScheDataType;

    /**
     * Cap for element-by-element list access; larger requests read or rewrite the whole list.
     */
    private static final int MAX_BATCH_OPERATE_CNT = 20;
    /**
     * Static, so all instances in the JVM share one cache; isolation comes only from the account
     * id and pageId in the keys.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PayScheDataRepository");

    public PayScheDataRepository(String pageId, Type sumScheDataType) {
        this.pageId = pageId;
        this.sumScheDataType = sumScheDataType;
    }

    /**
     * Reads the summary JSON for one id and parses it with sumScheDataType, which restores the
     * subclass written with WriteClassName.
     */
    public T getScheSumInfo(Long sumId) {
        String sumDataKey = getSumDataKey(sumId);
        String sumStr = cache.get(sumDataKey);
        if (sumStr == null) {
            // redisKeyNotExist always throws, so parseObject never receives null here.
            redisKeyNotExist(sumDataKey);
        }
        return JSON.parseObject(sumStr, sumScheDataType);
    }

    /**
     * 判断该统一对象委托单数据是否初始化过。
     */
    public Boolean existSumDataKey(Long sumId) {
        // Only checks whether the key is present, without parsing; unlike the getters it does not
        // throw when the key is missing.
        return null != cache.get(getSumDataKey(sumId));
    }

    /**
     * 获取委托单维度，默认值：支付类型
     *
     * @return 委托单维度，未缓存时为 paytype
     */
    public String getDimType() {
        String dimValueStr = cache.get(getDimValueKey());
        if (dimValueStr == null) {
            return "paytype";
        }
        return dimValueStr;
    }

    /**
     * Stored without the page timeout argument that the data keys use, but registered so
     * clearCache still removes it.
     */
    public void cacheDimType(String dimValueStr) {
        String dimValueKey = getDimValueKey();
        cache.put(dimValueKey, dimValueStr);
        registerKey(dimValueKey);
    }

    /**
     * Order follows the stored id list; throws as soon as any listed summary key has expired.
     */
    public List<T> getAllScheSumInfoList() {
        List<Long> sumIdList = getAllSumIdList();
        List<T> sumDataList = sumIdList.stream().map(this::getScheSumInfo).collect(Collectors.toList());
        return sumDataList;
    }

    /**
     * 通过委托单id查询模型 & 支付申请单行id，获取当前委托单条件下，指定支付申请单行的计算模型数据。
     */
    public List<PayScheCalcModel> getScheDataList(Long sumId, List<Long> scheIdList) {
        String scheDataKey = getScheDataKey(sumId);
        // Counts stored elements, including the single "" placeholder written for an empty
        // summary.
        int totalLen = cache.getListLength(scheDataKey);
        Map<Long, Integer> scheIdIndexMap = getScheIdIndexMap(sumId);
        List<PayScheCalcModel> payScheDataList;
        // 性能优化，当要读取的数据不到全部数据的一半时，逐条读取，反之，一次性读取。
        if (scheIdList.size() <= totalLen / 2 && scheIdList.size() <= MAX_BATCH_OPERATE_CNT) {
            // Example: with 50 stored rows, 10 requested ids pass both tests (10 <= 25, 10 <= 20)
            // and are fetched by index; 30 ids fail the cap and trigger a full read. Rows fetched
            // this way are deserialized as stored, without the balance recomputation the full read
            // does.
            payScheDataList = new ArrayList<>(scheIdList.size());
            for (Long scheId : scheIdList) {
                Integer listIndex = scheIdIndexMap.get(scheId);
                // Ids with no index entry are skipped, so the result can be shorter than
                // scheIdList.
                if (listIndex == null) {
                    continue;
                }
                String scheDataStr = cache.getListObject(scheDataKey, listIndex);
                if (scheDataStr == null) {
                    redisKeyNotExist(scheDataKey);
                }
                payScheDataList.add(PayScheCalcModel.deserialize(scheDataStr));
            }
        } else {
            // The result follows cache order, not scheIdList order; List.contains makes this
            // linear in scheIdList per row.
            payScheDataList = getScheDataList(sumId).stream().filter(o -> scheIdList.contains(o.getScheId())).collect(Collectors.toList());
        }
        return payScheDataList;
    }

    /**
     * 通过委托单id查询计算模型集合
     *
     * @param sumId 委托单id
     * @return 计算模型集合
     */
    public List<PayScheCalcModel> getScheDataList(Long sumId) {
        String scheDataKey = getScheDataKey(sumId);
        String[] allDataListStr = cache.getList(scheDataKey);
        if (allDataListStr == null) {
            redisKeyNotExist(scheDataKey);
        }
        // Drops the "" placeholder, so a summary saved with no rows reads back as an empty list.
        List<PayScheCalcModel> payScheDataList = Arrays.stream(allDataListStr)
                .filter(EmptyUtil::isNoEmpty)
                .map(PayScheCalcModel::deserialize).collect(Collectors.toList());
        // 计算结余 = 该行已发送金额合计 - 相同批次号的所有申请金额之和
        Map<String, BigDecimal> batchDraftAmount = getBatchDraftAmount(payScheDataList);

        // Batch totals cover the whole list, so they must be complete before any row's balance is
        // set.
        for (PayScheCalcModel payScheCalcModel : payScheDataList) {
            computeBalance(payScheCalcModel, batchDraftAmount);
        }

        return payScheDataList;
    }

    /**
     * Sums e_draftamt per e_batchnum over rows whose e_isbilldibs is true and whose batch number
     * is not empty. Example: rows (B1, 100), (B1, 50), (B2, 30) give {B1=150, B2=30}.
     */
    private Map<String, BigDecimal> getBatchDraftAmount(List<PayScheCalcModel> payScheDataList) {
        Map<String, BigDecimal> batchDraftAmount = new HashMap<>(16);
        for (PayScheCalcModel payScheCalcModel : payScheDataList) {
            Map<String, PaySchePropVal> dataMap = payScheCalcModel.getDataMap();
            PaySchePropVal isBillDibsVal = dataMap.get("e_isbilldibs");
            Boolean isBillDibs = (Boolean) isBillDibsVal.getData();
            if (!isBillDibs) {
                continue;
            }
            PaySchePropVal batchNum = dataMap.get("e_batchnum");
            String batchNumStr = (String) batchNum.getData();
            if (StringUtils.isEmpty(batchNumStr)) {
                continue;
            }
            PaySchePropVal draftVal = dataMap.get("e_draftamt");
            BigDecimal draftAmt = (BigDecimal) draftVal.getData();
            if (batchDraftAmount.containsKey(batchNumStr)) {
                BigDecimal amount = batchDraftAmount.get(batchNumStr);
                amount = amount.add(draftAmt);
                batchDraftAmount.put(batchNumStr, amount);
            } else {
                batchDraftAmount.put(batchNumStr, draftAmt);
            }
        }
        return batchDraftAmount;
    }

    /**
     * For a bill row with transfer records, sets e_balance to the sum of transfer amounts minus
     * the batch's total draft amount. Example: transfers 80 + 40 = 120 against a batch total of
     * 150 give -30. Rows that are not bills, or have no transfer records, keep their stored
     * balance.
     */
    private static void computeBalance(PayScheCalcModel payScheCalcModel, Map<String, BigDecimal> batchDraftAmount) {
        if (payScheCalcModel == null) {
            return;
        }
        Map<String, PaySchePropVal> dataMap = payScheCalcModel.getDataMap();

        PaySchePropVal isBillDibsVal = dataMap.get("e_isbilldibs");
        Boolean isBillDibs = (Boolean) isBillDibsVal.getData();
        if (!isBillDibs) {
            return;
        }

        List<PayScheDraftInfo> payScheDraftInfos = payScheCalcModel.getPayScheDraftInfos();
        if (EmptyUtil.isEmpty(payScheDraftInfos)) {
            return;
        }

        BigDecimal transAmount = BigDecimal.ZERO;
        for (int inx = 0; inx < payScheDraftInfos.size(); inx++) {
            PayScheDraftInfo payScheDraftInfo = payScheDraftInfos.get(inx);
            transAmount = transAmount.add(payScheDraftInfo.getTransferAmt());
        }
        PaySchePropVal balanceVal = dataMap.get("e_balance");
        // 如果该行是有"发送金额" 会再去判断 有相同"批次号"的 所有申请金额 之和 与 所有"已发送金额"之和 相减
        PaySchePropVal batchNum = dataMap.get("e_batchnum");
        String batchNumStr = (String) batchNum.getData();
        // No entry exists when the batch number is empty, so such a row is compared with its own
        // e_draftamt.
        BigDecimal applyAmt = batchDraftAmount.get(batchNumStr);
        if (applyAmt == null) {
            PaySchePropVal eDraftAmount = dataMap.get("e_draftamt");
            applyAmt = (BigDecimal) eDraftAmount.getData();
        }
        // With nothing transferred the balance is zero, not the negated apply amount.
        BigDecimal balance = transAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : transAmount.subtract(applyAmt);
        // Changes the model in place; the cache keeps its stored value until the list is written
        // back.
        balanceVal.setData(balance);
    }

    /**
     * 获取所有委托单下汇总的支付计划行数据
     *
     * @return 所有委托单下的支付计划集合
     */
    public List<PayScheCalcModel> getAllScheDataList() {
        // Flattens the rows of every summary into one list, in id-list order.
        List<Long> sumIdList = getAllSumIdList();
        // 非汇总数据也要算上
        if (!sumIdList.contains(-1L)){
            // The id list holds only real summaries, but saveAll always writes a -1 list, so it is
            // added here to include unsummarized rows.
            sumIdList.add(-1L);
        }
        List<PayScheCalcModel> allScheDataList = sumIdList.stream()
                .map(this::getScheDataList)
                .flatMap(Collection::stream).collect(Collectors.toList());
        return allScheDataList;
    }

    /**
     * Reloads all summaries and rows, appends the new summary if absent and the new rows, then
     * rewrites everything through saveAll. When the summary already exists, the cached copy is
     * kept and sumData itself is not written.
     */
    public void insertScheData(T sumData, List<PayScheCalcModel> newDataList) {
        // 尝试修改委托单数据
        List<T> allScheSumInfoList = getAllScheSumInfoList();
        // 新增委托单
        if (!existSumDataKey(sumData.getSummaryId())) {
            allScheSumInfoList.add(sumData);
        }
        List<PayScheCalcModel> scheDataList = getAllScheDataList();

        scheDataList.addAll(newDataList);
        saveAll(allScheSumInfoList, scheDataList);
    }

    /**
     * 通过委托单数据和支付计划数据完成整体刷新。
     *
     * @param sumDataList 委托单数据
     * @param scheDataList 支付计划数据
     */
    public void saveAll(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
        // Collects every key written below so they are registered in one call at the end.
        Set<String> keySet = new HashSet<>(10);
        // 刷新总ID列表对象
        List<Long> sumIdList  = sumDataList.stream()
                .map(SumScheData::getSummaryId).collect(Collectors.toList());
        String sumIdListKey = getAllSumIdListKey();
        keySet.add(sumIdListKey);
        // This order becomes the order returned by getAllScheSumInfoList.
        cache.put(sumIdListKey, JSON.toJSONString(sumIdList), CacheKeyUtil.getPageCacheKeyTimeout());
        // 刷新委托单对象
        updateScheSumInfo(sumDataList);
        // 刷新委托单下面对应的计算模型列表对象
        Map<Long, List<PayScheCalcModel>> scheDataMap = scheDataList.stream()
                .collect(Collectors.groupingBy(PayScheCalcModel::getSummaryId));
        // 保证 -1 的key能存入
        if (!scheDataMap.containsKey(-1L)) {
            // Ensures the -1 list and its index map are always written, so reads of -1 in
            // getAllScheDataList do not throw.
            scheDataMap.put(-1L, new ArrayList<>(0));
        }
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : scheDataMap.entrySet()) {
            Long sumId = entry.getKey();
            List<PayScheCalcModel> payScheList = entry.getValue();
            String[] payScheJsonArr = payScheList.stream().map(PayScheCalcModel::serialize).toArray(String[]::new);
            // Each group is removed and re-added as a whole; an empty group gets a single ""
            // element so its key still exists, and its index map is written empty.
            String cacheDataKey = getScheDataKey(sumId);
            keySet.add(cacheDataKey);
            // 先删除，再重新创建
            cache.remove(cacheDataKey);
            // 刷新支付计划数据
            cache.addList(cacheDataKey,
                    EmptyUtil.isEmpty(payScheJsonArr) ? new String[]{""} : payScheJsonArr,
                    CacheKeyUtil.getPageCacheKeyTimeout());
            // 刷新支付计划ID与缓存下标的映射关系
            restoreScheIdIndexMap(sumId, payScheList, keySet);
        }
        // Registered only after all writes, so clearCache covers every key this refresh wrote.
        registerKey(keySet.toArray(new String[0]));
    }

    /**
     * @param payScheSumDataList 委托单数据集合
     */
    public void updateScheSumInfo(List<T> payScheSumDataList) {
        Set<String> keySet = new HashSet<>(10);
        for (T sumData : payScheSumDataList) {
            String sumDataKey = this.getSumDataKey(sumData.getSummaryId());
            keySet.add(sumDataKey);
            // WriteClassName embeds the concrete type for later parsing; IgnoreNonFieldGetter
            // leaves out getters that have no backing field.
            cache.put(sumDataKey, JSON.toJSONString(sumData,
                    SerializerFeature.IgnoreNonFieldGetter,
                    SerializerFeature.WriteClassName), CacheKeyUtil.getPageCacheKeyTimeout());
        }
        registerKey(keySet.toArray(new String[0]));
    }

    /**
     * 获取指定批次号的虚拟总行数据。
     */
    public PayScheCalcModel getVirtualPaySche(Long sumid, String batchnum) {
        // Returns the first archive-merger row with the given batch number, or null; batchnum must
        // not be null because equals is called on it.
        List<PayScheCalcModel> payScheCalcModels = getScheDataList(sumid);
        PayScheCalcModel payScheCalcModel = payScheCalcModels.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.isArchiveMerger())
                .filter(o -> batchnum.equals(o.getBatchnum()))
                .findFirst().orElseGet(() -> null);
        return payScheCalcModel;
    }

    public List<PayScheCalcModel> getPayScheDataByBatchNum(String batchnum) {
        List<Long> allSumIdList = getAllSumIdList();
        // Removes the boxed -1 value rather than an index, so rows outside any summary are not
        // searched.
        allSumIdList.remove(-1L);
        List<PayScheCalcModel> paySches = allSumIdList.stream()
                .map(this::getScheDataList)
                .flatMap(Collection::stream).collect(Collectors.toList());
        paySches = paySches.stream()
                .filter(Objects::nonNull)
                .filter(o -> batchnum.equals(o.getBatchnum()))
                .collect(Collectors.toList());
        return paySches;
    }

    /**
     * Overwrites rows at the positions the index map gives for their scheId; list length and index
     * map stay the same, so each row must already be stored here (isNewScheData finds the ones
     * that are not).
     */
    public void updateScheDataList(Long sumId, List<PayScheCalcModel> payScheDataList) {
        String scheDataRedisKey = getScheDataKey(sumId);
        Map<Long, Integer> scheIdMap = getScheIdIndexMap(sumId);
        // 性能优化，当要更新的数据不到全部数据的一半时，逐条写入，反之，一次性写入。
        int totalLen = cache.getListLength(scheDataRedisKey);
        // Same half-of-list and batch-cap test as the read path.
        if (payScheDataList.size() <= totalLen / 2 && payScheDataList.size() <= MAX_BATCH_OPERATE_CNT) {
            for (PayScheCalcModel currScheData : payScheDataList) {
                Integer listIndex = scheIdMap.get(currScheData.getScheId());
                cache.setListObject(scheDataRedisKey, listIndex, currScheData.serialize());
            }
            // Setting single elements does not renew the list's lifetime, so its expiry is reset
            // explicitly.
            cache.expireAfter(scheDataRedisKey, CacheKeyUtil.getPageCacheKeyTimeout());
        } else {
            // The full path rewrites every row, including the balances recomputed by this read.
            List<PayScheCalcModel> prevScheDataList = getScheDataList(sumId);

            for (PayScheCalcModel currScheData : payScheDataList) {
                Integer listIndex = scheIdMap.get(currScheData.getScheId());
                prevScheDataList.set(listIndex, currScheData);
            }
            String[] payScheJsonArr = prevScheDataList.stream().map(PayScheCalcModel::serialize).toArray(String[]::new);
            cache.remove(scheDataRedisKey);
            cache.addList(scheDataRedisKey, payScheJsonArr, CacheKeyUtil.getPageCacheKeyTimeout());
        }
        registerKey(scheDataRedisKey);
    }

    /**
     * 通过jsonList缓存数据结构，在原始列表后，新增插入数据。
     *
     * @param sumId           归属委托单id
     * @param payScheDataList 待新增数据列表
     */
    public void insertScheDataList(Long sumId, List<PayScheCalcModel> payScheDataList) {
        // Appends rows after the existing ones and rewrites the whole list, then rebuilds the
        // index map. There is no duplicate check: an appended row whose scheId already exists gets
        // the later position in the map.
        Set<String> keySet = new HashSet<>();
        String scheDataRedisKey = getScheDataKey(sumId);
        keySet.add(scheDataRedisKey);
        List<PayScheCalcModel> prevScheDataList = getScheDataList(sumId);
        prevScheDataList.addAll(payScheDataList);
        String[] payScheJsonArr = prevScheDataList.stream().map(PayScheCalcModel::serialize).toArray(String[]::new);
        cache.remove(scheDataRedisKey);
        cache.addList(scheDataRedisKey, payScheJsonArr, CacheKeyUtil.getPageCacheKeyTimeout());
        restoreScheIdIndexMap(sumId, prevScheDataList, keySet);
        registerKey(keySet.toArray(new String[0]));
    }

    /**
     * 移除指定scheId的支付计划缓存数据，刷新ScheIdIndexMap。
     *
     * @param sumId              归属委托单id
     * @param waitRemoveScheIdList 待移除的objectId
     */
    public void removeScheDataList(Long sumId, List<Long> waitRemoveScheIdList) {
        Set<String> keySet = new HashSet<>();
        String scheDataRedisKey = getScheDataKey(sumId);
        keySet.add(scheDataRedisKey);
        List<PayScheCalcModel> scheDataList = getScheDataList(sumId);
        // Nothing is rewritten when no row matches, though the list key is still registered below.
        boolean isRemoved = scheDataList.removeIf(o -> waitRemoveScheIdList.contains(o.getScheId()));
        if (isRemoved) {
            cache.remove(scheDataRedisKey);
            if (scheDataList.size() > 0) {
                String[] payScheJsonArr = scheDataList.stream().map(PayScheCalcModel::serialize).toArray(String[]::new);
                cache.addList(scheDataRedisKey,
                        payScheJsonArr,
                        CacheKeyUtil.getPageCacheKeyTimeout());
            } else {
                // An emptied list keeps the "" placeholder so the key exists and reads return an
                // empty list instead of throwing.
                cache.addList(scheDataRedisKey, new String[]{""}, CacheKeyUtil.getPageCacheKeyTimeout());
            }
            restoreScheIdIndexMap(sumId, scheDataList, keySet);
        }
        registerKey(keySet.toArray(new String[0]));
    }

    /**
     * 判断数据是否是新数据（不在sumId分类下）
     *
     * @param sumId           归属委托单id
     * @param payScheDataList 待校验的支付计划数据
     * @return 原数据中没有的支付计划数据
     */
    public List<PayScheCalcModel> isNewScheData(Long sumId, List<PayScheCalcModel> payScheDataList) {
        // Returns the rows whose scheId has no position under this summary; throws if the index
        // map is missing.
        Map<Long, Integer> scheIdMap = getScheIdIndexMap(sumId);
        return payScheDataList.stream().filter(o -> !scheIdMap.containsKey(o.getScheId())).collect(Collectors.toList());
    }

    /**
     * 获取当前正在单个操作的委托单ID
     *
     * @return 当前操作委托单ID
     */
    public Long getCurrSumId() {
        // Returns null when no current summary is set; the key is registered even on a read.
        Long sumId = null;
        String currSumIndexKey = getCurrSumIndexKey();
        String indexStr = cache.get(currSumIndexKey);
        if (indexStr != null) {
            sumId = Long.parseLong(indexStr);
        }
        registerKey(currSumIndexKey);
        return sumId;
    }

    public void setCurrSumId(Long sumId) {
        String currSumIndexKey = getCurrSumIndexKey();
        // Stored without the page timeout argument passed by the data writes.
        cache.put(currSumIndexKey,String.valueOf(sumId));
        registerKey(currSumIndexKey);
    }

    public void clearCurrSumId() {
        String currSumIndexKey = getCurrSumIndexKey();
        cache.remove(currSumIndexKey);
    }

    public void clearCache() {
        // Removes every registered key; the key-set entry itself is never added to the set, so it
        // remains.
        String[] keys = cache.getSetValues(getKeySetKey());
        cache.remove(keys);
    }

    private Map<Long, Integer> getScheIdIndexMap(Long sumId) {
        String key = getScheIdIndexKey(sumId);
        String idMapStr = cache.get(key);
        if (idMapStr == null) {
            redisKeyNotExist(key);
        }
        return JSON.parseObject(idMapStr, new TypeReference<Map<Long, Integer>>() {
        });
    }

    private void restoreScheIdIndexMap(Long sumId, List<PayScheCalcModel> payScheList, Set<String> keySet) {
        // Positions match the order in which payScheList was serialized into the cache list, which
        // the index reads and updateScheDataList rely on.
        Map<Long, Integer> payScheIdToIndexMap = new HashMap<>(payScheList.size());
        // 刷新用于查询行的Map。
        for (int i = 0; i < payScheList.size(); i++) {
            PayScheCalcModel payScheCalcModel = payScheList.get(i);
            payScheIdToIndexMap.put(payScheCalcModel.getScheId(), i);
        }
        String scheIdIndexKey = getScheIdIndexKey(sumId);
        keySet.add(scheIdIndexKey);
        cache.put(scheIdIndexKey, JSON.toJSONString(payScheIdToIndexMap), CacheKeyUtil.getPageCacheKeyTimeout());
    }

    /**
     * Parses a new list on each call, so callers can add or remove ids without touching the cache.
     */
    private List<Long> getAllSumIdList() {
        String allSumIdListKey = getAllSumIdListKey();
        String allSumIdListStr = cache.get(allSumIdListKey);
        if (allSumIdListStr == null) {
            redisKeyNotExist(allSumIdListKey);
        }
        return JSON.parseObject(allSumIdListStr, new TypeReference<List<Long>>() {
        });
    }

    /**
     * Loads the message through ResManager for localization and inserts the missing key into it.
     */
    private void redisKeyNotExist(String key) {
        throw new KDBizException(String.format(ResManager.loadKDString("页面未初始化或者已经过期，请重新打开。从缓存读取模型数据失败，键值：%s。", "PayScheDataRepository_0", "tmc-psd-business", new Object[0]), key));
    }

    /**
     * Key layout is account id, fixed prefix, pageId and summary id joined by dots; the other key
     * builders follow the same pattern.
     */
    private String getSumDataKey(Long sumId) {
        return String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), "tmc.PayScheSumData",
                pageId, sumId.toString());
    }

    private String getAllSumIdListKey() {
        return String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "tmc.PayScheSumIdList", pageId);
    }

    private String getScheDataKey(Long sumId) {
        return String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), "tmc.PayScheCalcModel",
                pageId, sumId.toString());
    }

    private String getScheIdIndexKey(Long sumId) {
        return String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), "tmc.PayScheIdIndex",
                pageId, sumId.toString());
    }

    private String getKeySetKey() {
        return String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "tmc.PayScheKeySet", pageId);
    }

    private String getCurrSumIndexKey() {
        return String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "tmc.PayScheSumIndexKey", pageId);
    }

    private String getDimValueKey() {
        return String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "tmc.PayScheDimValueKey", pageId);
    }

    /**
     * Adds keys to the page's key set, which clearCache later reads; empty input writes nothing.
     */
    private void registerKey(String... keys) {
        if (keys == null || keys.length == 0) {
            return;
        }
        cache.addToSet(getKeySetKey(), keys);
    }
}
