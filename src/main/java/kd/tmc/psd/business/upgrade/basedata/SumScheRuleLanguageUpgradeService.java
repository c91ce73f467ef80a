/*
 * Upgrade step that adds missing default-locale name rows for summary schedule rule entries. It
 * reads the entry id range, splits it into consecutive id ranges, and handles each range in its
 * own new transaction. For every entry that has a non-empty item name but no name row in the
 * default locale, it inserts one row holding that name. A failed range is rolled back and logged
 * while later ranges still run; the last failure is then rethrown, and beforeExecuteSqlWithResult
 * turns it into an unsuccessful result.
 */
package kd.tmc.psd.business.upgrade.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Fills missing default-locale item names of the summary schedule rule entries.
 */
public class SumScheRuleLanguageUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(SumScheRuleLanguageUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Failures are reported at warning level.
        result.setEl("warning");
        try {
            updateSumScheRuleEntryLanguage();
        } catch (Exception e) {
            LOGGER.error("[SumScheRuleLanguageUpgradeService]upgrade error\u3002", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Processes the entries in id ranges, each range in its own transaction.
     */
    private static void updateSumScheRuleEntryLanguage(){
        DataSet minMaxSet = DB.queryDataSet("SumScheRuleLanguageUpgradeService_queryMinAndMaxId", DBRouteConst.TMC, "SELECT MIN(fentryid) as minid,MAX(fentryid) as maxid FROM t_psd_sumscherule_entry");
        if(minMaxSet.hasNext()){
            Row minMaxRow = minMaxSet.next();
            Long minid = minMaxRow.getLong("minid");
            Long maxid = minMaxRow.getLong("maxid");
            minMaxSet.close();
            LOGGER.info("[SumScheRuleLanguageUpgradeService]minId\uff1a{},maxId\uff1a{}", minid, maxid);
            // An empty table gives null bounds, and nothing is done.
            if(EmptyUtil.isEmpty(minid) || EmptyUtil.isEmpty(maxid)){
                return;
            }
            // Each range spans size + 1 ids, which gives roughly 2000 ranges at most. For example,
            // with ids 1 to 10001 the size is 5, so the ranges are 1–6, 7–12 and so on. When the
            // id span is under 2000, the size is forced to 1 so the loop still advances.
            long size = (maxid - minid) / 2000;
            size = size == 0 ? 1 : size;
            long start = minid;
            int batchNo = 1;
            String querySql = "SELECT fentryid,fitemname FROM t_psd_sumscherule_entry where fentryid >= ? and fentryid <= ?";
            Exception batchError = null;
            while (start <= maxid){
                long end = start + size;
                if(end > maxid){
                    end = maxid;
                }
                try(TXHandle tx = TX.requiresNew()){
                    try {
                        Object[] param = new Object[]{start,end};
                        DataSet sumScheRulesDataSet = DB.queryDataSet("SumScheRuleLanguageUpgradeService_queryEntryData", DBRouteConst.TMC, querySql, param);
                        if(EmptyUtil.isEmpty(sumScheRulesDataSet) || !sumScheRulesDataSet.hasNext()){
                            if(sumScheRulesDataSet != null){
                                sumScheRulesDataSet.close();
                            }
                            // An empty range moves on at once; its transaction closes without a
                            // commit, and batchNo is not increased.
                            start = end + 1;
                            continue;
                        }
                        Map<Long,String> entryIdMapItemNameMap = new HashMap<>(256);
                        sumScheRulesDataSet.forEach(row -> entryIdMapItemNameMap.put(row.getLong("fentryid"),row.getString("fitemname")));
                        sumScheRulesDataSet.close();
                        String cnLang = GLDataServiceHelper.getDefaultLocaleId();

                        // entries of this range that already have a default-locale row
                        StringJoiner askStringJoiner = new StringJoiner(",");
                        // One placeholder is added for each entry id in the range, so the IN list
                        // matches the parameters built below.
                        IntStream.rangeClosed(1, entryIdMapItemNameMap.size())
                                .forEach(cnt -> askStringJoiner.add("?"));
                        String entryQuerySql = "select fentryid,fitemname from t_psd_sumscherule_entry_l where fentryid in ("+askStringJoiner+") and flocaleid = ?";
                        // The array is sized one larger than the key set so that the ids fill the
                        // leading slots and the last slot can take the locale id for the flocaleid
                        // placeholder.
                        Object[] params = entryIdMapItemNameMap.keySet().toArray(new Object[entryIdMapItemNameMap.size() + 1]);
                        params[entryIdMapItemNameMap.size()] = cnLang;
                        DataSet sumScheRuleLangDataSet = DB.queryDataSet("SumScheRuleLanguageUpgradeService_queryLangData", DBRouteConst.TMC, entryQuerySql, params);
                        Set<Long> sumScheRuleEntryLangIds = new HashSet<>(256);
                        if(sumScheRuleLangDataSet != null){
                            for (Row r : sumScheRuleLangDataSet){
                                Long entryId = r.getLong("fentryid");
                                if (EmptyUtil.isNoEmpty(entryId)) {
                                    sumScheRuleEntryLangIds.add(entryId);
                                }
                            }
                            sumScheRuleLangDataSet.close();
                        }
                        List<Object[]> entryParamsList = new ArrayList<>(256);
                        entryIdMapItemNameMap.forEach((k,v) ->{
                            // Entries with an empty name, or with a row in the default locale
                            // already, are skipped, so rerunning the upgrade adds no duplicate
                            // rows.
                            if(EmptyUtil.isNoEmpty(k) && EmptyUtil.isNoEmpty(v) && !sumScheRuleEntryLangIds.contains(k)){
                                entryParamsList.add(new Object[]{Uuid16.create().toString(), k, cnLang, v});
                            }
                        });
                        if(EmptyUtil.isNoEmpty(entryParamsList)){
                            String entrySql = "insert into t_psd_sumscherule_entry_l(fpkid,fentryid,flocaleid,fitemname) values(?,?,?,?)";
                            DB.executeBatch(DBRouteConst.TMC, entrySql,entryParamsList);
                        }
                        tx.commit();
                        LOGGER.info("[SumScheRuleLanguageUpgradeService]update {} batch,size:{}",batchNo,entryParamsList.size());
                        batchNo++;
                    }catch (Exception batchException){
                        // Only this range is rolled back. The error is kept so the whole upgrade
                        // is reported as failed once all ranges have been tried.
                        tx.markRollback();
                        LOGGER.error("[SumScheRuleLanguageUpgradeService]upgrade error\u3002", batchException);
                        batchError = batchException;
                    }
                }
                start = end + 1;
            }
            if(batchError != null){
                // Only the last failed range's message is rethrown; earlier failures appear only
                // in the log.
                throw new KDBizException(batchError.getMessage());
            }
        }else{
            minMaxSet.close();
        }
    }

}
