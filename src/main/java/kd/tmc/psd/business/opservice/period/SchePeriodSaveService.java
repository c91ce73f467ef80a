/*
 * Syncs psd_schedule_period rows with the entries of each saved period-range record. process first
 * loads the existing rows for each record's year and group into periodMap, periodList and
 * periodIdList. It then walks every entry: an entry whose periodid matches a loaded row updates
 * that row, and any other entry creates a new row. Rows still left in periodIdList matched no
 * entry, so they are dropped from periodList and deleted. Everything remaining in periodList is
 * then saved in one call.
 */
package kd.tmc.psd.business.opservice.period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.psd.business.opservice.payscheprocessor.PayScheProRealUnAuditService;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 排程时间范围-保存服务类
 */
public class SchePeriodSaveService extends AbstractTmcBizOppService {

	private static Log logger = LogFactory.getLog(PayScheProRealUnAuditService.class);
	
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
        selector.add("periodtype");
        selector.add("periodyear");
        selector.add("cycle");
        selector.add("autoschetype");
        selector.add("customday");
        selector.add("skiphol");
        selector.add("mergetype");
        selector.add("fixeddate");
        selector.add("comment");
        selector.add("group");
        // 排程周期单据体指定字段
        selector.add("periodnum");
        selector.add("periodname");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("diffdays");
        selector.add("periodid");
        selector.add("uorg");
        selector.add("workcalendar");
        return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// periodMap finds loaded rows by id and periodList collects the rows to save. periodIdList
		// starts as all loaded ids and shrinks to the ids that no entry claims.
		Map<Long, DynamicObject> periodMap = new HashMap<>();
    	List<DynamicObject> periodList = new ArrayList<>();
    	List<Long> periodIdList = new ArrayList<>();
    	
    	for(DynamicObject schePeriod : dataEntities) {
    		// Only ids are read here; the full rows are reloaded by primary key just below so that
    		// every field can be updated.
    		DynamicObject[] periods = TmcDataServiceHelper.load("psd_schedule_period", "id", 
        			new QFilter[]{new QFilter("periodyear", "=", schePeriod.getInt("periodyear")),
        					new QFilter("schetype", "=", schePeriod.getDynamicObject("group").getPkValue())});
    		List<Object> periodIds = Arrays.stream(periods).map(v -> v.getPkValue()).collect(Collectors.toList());
    		
    			periods = TmcDataServiceHelper.load(periodIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedule_period"));
    		for(DynamicObject period : periods) {
    			periodList.add(period);
    			periodMap.put(period.getLong("id"), period);
    			periodIdList.add(period.getLong("id"));
    		}
    	}
    	
    	for(DynamicObject schePeriod : dataEntities) {
    		DynamicObjectCollection entrys = schePeriod.getDynamicObjectCollection("entrys");
    		// 一个排程周期（按排程类型+年度维度）是由多条【排程时间范围】入库的数据
    		for(DynamicObject entry : entrys) {
    			Long periodId = entry.getLong("periodid");
    			// 据此判断创建数据还是更新数据
    			DynamicObject period = periodMap.getOrDefault(periodId, null);
    			// An entry whose periodid is not among the loaded rows gets a new row. A matched
    			// entry keeps its row, and its id is taken out of periodIdList.
    			if(period == null) {
    				period = TmcDataServiceHelper.newDynamicObject("psd_schedule_period");
    				periodList.add(period);
    			} else {
    				// periodId is a Long, so this calls List.remove(Object) and removes the value.
    				// With a primitive long it would resolve to remove(int index) instead.
    				periodIdList.remove(periodId);
    			}
    			// Header fields are copied onto every row of the record, so all rows of one year
    			// and group share them.
    			period.set("number", schePeriod.get("number"));
    			period.set("name", schePeriod.get("name"));
    			period.set("schetype", schePeriod.get("group"));
    			period.set("periodtype", schePeriod.get("periodtype"));
    			period.set("periodyear", schePeriod.get("periodyear"));
    			period.set("cycle", schePeriod.get("cycle"));
    			period.set("autoschetype", schePeriod.get("autoschetype"));
    			period.set("customday", schePeriod.get("customday"));
    			period.set("skiphol", schePeriod.get("skiphol"));
    			period.set("mergetype", schePeriod.get("mergetype"));
    			period.set("fixeddate", schePeriod.get("fixeddate"));
    			period.set("comment", schePeriod.get("comment"));
    			// 未设置工作日历时取0
    			Long workCalandarId = Optional.ofNullable(schePeriod.getDynamicObject("workcalendar"))
    					.map(o -> o.getLong("id")).orElseGet(()-> 0L);
    			period.set("workcalendar", workCalandarId);
    			// 条目数据
    			period.set("id", entry.get("periodid"));
    			period.set("periodnum", entry.get("periodnum"));
    			// This overwrites the name set from the header above, so each row ends up with the
    			// entry's period name.
    			period.set("name", entry.get("periodname"));
    			// 格式化 时、分、秒
    			period.set("startdate", DateUtils.getDataFormat(entry.getDate("startdate"), true));
    			period.set("enddate", DateUtils.getDataFormat(entry.getDate("enddate"), true));
    			period.set("diffdays", entry.get("diffdays"));
    			// Every saved row is written as audited and enabled, whatever its previous status.
    			period.set("status", BillStatusEnum.AUDIT.getValue());
    			period.set("enable", BaseEnableEnum.ENABLE.getValue());
    			// 创建时间、创建人、修改时间
    			period.set("createtime", schePeriod.getDate("createtime"));
    			// A record without a creator throws a NullPointerException here.
    			period.set("creator", schePeriod.getDynamicObject("creator").getPkValue());
		        period.set("modifytime", schePeriod.getDate("modifytime"));
		        logger.info("待保存的排程周期数据为:{}", LoggerPrintHelper.printDyObjLogger(period));
    		}
    	}
    	// 删除不需要的数据
    	if(!CollectionUtils.isEmpty(periodIdList)){
    		for(Long pkId : periodIdList) {
    			DynamicObject needDelObj = periodMap.get(pkId);
    			periodList.remove(needDelObj);
    		}
    		DeleteServiceHelper.delete("psd_schedule_period", new QFilter[]{new QFilter("id", "in", periodIdList)});
    	}
    	if(!CollectionUtils.isEmpty(periodList)) {
    		SaveServiceHelper.save(periodList.toArray(new DynamicObject[periodList.size()]));
    	}
	}
}
