/*
 * Represents a priority rule for summary scheduling: a dimension type plus an ordered list of
 * values, built from JSON by static factories. The dimension type is mapped to one of four
 * categories, which decides whether the JSON is parsed as a flat list of PrimeRuleVal, as a list
 * of lists, or not parsed at all for the two date types. valToJson writes the list back as JSON,
 * and printVal renders the value names as a display string.
 */
package kd.tmc.psd.business.service.paysche.sumsche.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.psd.common.enums.PsdEffectEleEnum;

/**
 * T is PrimeRuleVal for the flat category and List<PrimeRuleVal> for the group and bill-type
 * categories. The type does not enforce this, so the casts in printVal depend on sortedValList
 * having been built for the matching dimType.
 */
public class SumSchePrimeRule<T>{
    /** 无分类: 申请日期/付款日期 */
    public static final int DIM_CATE_NULL = 0;
    /** 列表: 项目基础档案/供应商基础档案 */
    public static final int DIM_CATE_CONST = 1;
    /** 组列表: 供应商分组,项目分组 */
    public static final int DIM_CATE_GRP = 2;
    /** 基础类型,二级结构 */
    public static final int DIM_CATE_BTP = 3;
    private String dimType;
    /**
     * List order is the priority order read from the JSON. It stays null for the date dimensions.
     */
    private List<T> sortedValList;

    /**
     * Unsupported dimension types throw from getDimCate before any parsing. For the date
     * categories valJson is ignored and the returned rule has no value list.
     */
    public static SumSchePrimeRule<?> createRuleFromJson(String dimType, String valJson) {
        int cate = getDimCate(dimType);
        if(DIM_CATE_CONST == cate){
            return createTypeRuleFromJson(dimType, valJson);
        }else if(DIM_CATE_GRP == cate || DIM_CATE_BTP == cate){
            return createGrpRuleFromJson(dimType, valJson);
        }
        SumSchePrimeRule<Object> rule = new SumSchePrimeRule<>();
        rule.setDimType(dimType);
        return rule;
    }

    public static SumSchePrimeRule<List<PrimeRuleVal>> createGrpRuleFromJson(String dimType, String valJson) {
        SumSchePrimeRule<List<PrimeRuleVal>> rule = new SumSchePrimeRule<>();
        rule.setDimType(dimType);
        // The TypeReference keeps the nested generic type, so inner elements become PrimeRuleVal
        // objects. For example, a JSON array holding two arrays yields two ordered priority
        // groups.
        List<List<PrimeRuleVal>> sortedValList = JSON.parseObject(valJson, new TypeReference<List<List<PrimeRuleVal>>>(){});
        rule.setSortedValList(sortedValList);
        return rule;
    }

    public static SumSchePrimeRule<PrimeRuleVal> createTypeRuleFromJson(String dimType, String valJson) {
        SumSchePrimeRule<PrimeRuleVal> rule = new SumSchePrimeRule<>();
        rule.setDimType(dimType);
        // Expects a JSON array of objects; each element becomes one PrimeRuleVal, kept in array
        // order.
        List<PrimeRuleVal> sortedValList = JSON.parseArray(valJson, PrimeRuleVal.class);
        rule.setSortedValList(sortedValList);
        return rule;
    }

    /**
     * Any dimType outside the seven listed enum values raises a KDBizException. Every factory and
     * printVal call this first, so it also acts as their validation.
     */
    public static int getDimCate(String dimType){
        if(PsdEffectEleEnum.APPLYDATE.getValue().equals(dimType)
                || PsdEffectEleEnum.EXPECTPAYDATE.getValue().equals(dimType)){
            return DIM_CATE_NULL;
        }else if(PsdEffectEleEnum.PROJECTSORT.getValue().equals(dimType)
                || PsdEffectEleEnum.SUPPLIERSORT.getValue().equals(dimType)){
            return DIM_CATE_CONST;
        }else if(PsdEffectEleEnum.SUPPLIERGROUP.getValue().equals(dimType)
                || PsdEffectEleEnum.PROJECTGROUP.getValue().equals(dimType)){
            return DIM_CATE_GRP;
        }else if(PsdEffectEleEnum.PAYBILLTYPE.getValue().equals(dimType)){
            // Bill type is treated as a two-level structure, so it shares the list-of-lists format
            // with the group categories.
            return DIM_CATE_BTP;
        }else{
            throw new KDBizException(ResManager.loadKDString("维度类型不支持。","SumSchePrimeRule_1",
                    "tmc-psd-business",new Object[0]));
        }
    }

    public String valToJson(){
        return JSON.toJSONString(getSortedValList());
    }

    /**
     * Flat values become names joined by commas. Grouped values join names within a group by
     * commas and separate groups by semicolons, so groups [A,B] and [C] give "A,B;C". Returns null
     * when the list is null or produces no text.
     */
    public String printVal(){
        StringBuilder sb = new StringBuilder();
        List<T> sortedList = this.sortedValList;
        // Runs before the null check, so an unsupported dimType throws even when the list is null.
        int cate = getDimCate(this.dimType);
        if(sortedList == null){
            return null;
        }
        for(T t: sortedList){
            if(DIM_CATE_CONST == cate){
                PrimeRuleVal val = (PrimeRuleVal) t;
                sb.append(val.getName()).append(',');
            }else if(DIM_CATE_GRP == cate || DIM_CATE_BTP == cate){
                List<String> valList = ((List<PrimeRuleVal>) t).stream().map(PrimeRuleVal::getName)
                        .collect(Collectors.toList());
                String str = String.join(",", valList);
                sb.append(str).append(';');
            }else {
                // DIM_CATE_NULL: 空值
                break;
            }
        }
        if(sb.length() > 0) {
            // Under 1024 characters, the trailing separator is dropped: "A,B;C;" becomes "A,B;C".
            // At 1024 or more, only the first 1024 characters are kept, and no separator is
            // removed.
            return sb.toString().length() < 1024 ? sb.substring(0, sb.length() - 1) : sb.substring(0, 1024);
        }
        return null;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public List<T> getSortedValList() {
        return sortedValList;
    }

    public void setSortedValList(List<T> sortedValList) {
        this.sortedValList = sortedValList;
    }

    @Override
    public String toString() {
        return "SumSchePrimeRule{" +
                "dimType='" + dimType + '\'' +
                ", sortedValList=" + sortedValList +
                '}';
    }
}
