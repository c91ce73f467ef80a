/*
 * Checks pay schedule bills before a one-key scheduling run, in two stages. validate reloads each
 * bill from psd_schedulebill by primary key and runs checkPreConditions on every bill. It then
 * writes an operation log for all bill numbers and calls checkBusiness only if no bill failed a
 * pre-check. The hasError field carries the result of the first stage into that decision, so
 * checkBusiness can rely on the account, settlement type and channel being present. Every failure
 * is reported through addErrorMessage against the bill's entity, and nothing is thrown.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankInterFaceEnum;
import kd.tmc.fbp.common.enums.PayBusinessTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;

/**
 * 一键排程校验器
 *
 */
public class PayScheBillOneKeyScheValidator extends AbstractTmcBizOppValidator {
    /**
     * Set by checkPreConditions when any bill in the batch fails. One failing bill therefore stops
     * the business checks for every bill, including those that passed.
     */
    private boolean hasError = false;  // 是否有前置校验不通过

    /**
     * Fields loaded onto the passed entities. The rule checks read the bills reloaded by
     * convertMap, while billno for the log is read from the passed entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(8);
        selector.add("schedulstatus");
        selector.add("acctbank");
        selector.add("settletype");
        selector.add("paymentchannel");
        selector.add("expectdate");
        selector.add("freezestatus");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Pairs each passed entity with its stored bill. Entities without a stored match are left
        // out of both check stages.
        Map<ExtendedDataEntity, DynamicObject> map = convertMap(dataEntities);

        // 1.前置校验
        for (Map.Entry<ExtendedDataEntity, DynamicObject> entry : map.entrySet()) {
            checkPreConditions(entry.getKey(), entry.getValue());
        }
        // Bill numbers come from the passed entities, so the log covers every bill in the batch,
        // even one that convertMap could not match.
        List<String> billNos = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getString("billno"))
                .collect(Collectors.toList());
        // The log is written before the early return, so it is recorded whether or not the
        // pre-checks passed.
        PayScheduleLog.getInstance().logPaySchedule(billNos, ResManager.loadKDString("一键排程", "PayScheBillPreOneKeyScheValidator_12", "tmc-psd-business"));
        // 前置校验未通过就不进行后续校验了
        if (hasError) {
            return;
        }

        // 2.业务校验
        checkBusiness(map);
    }

    /**
     * Loads all bills in one call and matches them to entities by comparing each stored primary
     * key with getBillPkId. The nested loop makes bills times entities comparisons, and an entity
     * whose key matches no stored bill gets no map entry.
     */
    private Map<ExtendedDataEntity, DynamicObject> convertMap(ExtendedDataEntity[] dataEntities) {
        Object[] pkIds = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getPkValue()).toArray();
        DynamicObject[] scheBills = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        Map<ExtendedDataEntity, DynamicObject> map = new HashMap<>();
        for (DynamicObject scheBill : scheBills) {
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                if (Objects.equals(scheBill.getPkValue(), extendedDataEntity.getBillPkId())) {
                    map.put(extendedDataEntity, scheBill);
                }
            }
        }
        return map;
    }

    /**
     * Records at most two messages per bill: one when its schedule status is not NOSCHEDULE, and
     * one listing every missing required field. Either message sets hasError.
     */
    private void checkPreConditions(ExtendedDataEntity extendedDataEntity, DynamicObject payScheBill) {
        if (!Objects.equals(payScheBill.get("schedulstatus"),
                ScheStatusEnum.NOSCHEDULE.getValue())) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请选择未排程的付款排程单。",
                            "PayScheBillPreOneKeyScheValidator_0",
                            "tmc-psd-business"));
            this.hasError = true;
        }

        // Collects the labels of missing fields so they are reported in one message. For example,
        // with no payment account and no payment channel, the message reads "排款付款账户、排款支付渠道不能为空。".
        List<String> errList = new ArrayList<>();
        DynamicObject settleType = payScheBill.getDynamicObject("settletype");
        if (Objects.isNull(payScheBill.get("acctbank"))) {
            errList.add(ResManager.loadKDString("排款付款账户",
                    "PayScheBillPreOneKeyScheValidator_1",
                    "tmc-psd-business"));
        }
        if (Objects.isNull(settleType)) {
            errList.add(ResManager.loadKDString("排款结算方式",
                    "PayScheBillPreOneKeyScheValidator_2",
                    "tmc-psd-business"));
        }
        if (Objects.isNull(payScheBill.get("paymentchannel"))) {
            errList.add(ResManager.loadKDString("排款支付渠道",
                    "PayScheBillPreOneKeyScheValidator_3",
                    "tmc-psd-business"));
        }
        // Digital wallet settlement needs a business type. The WALLETUP business type also needs
        // the operator institution code and name, and other settlement types skip these fields.
        if (settleType != null && StringUtils.equals(SettleMentTypeEnum.DIGITALWALLET.getValue(), settleType.getString("settlementtype"))) {
            String businessType = payScheBill.getString("businesstype");
            if (EmptyUtil.isEmpty(businessType)) {
                errList.add(ResManager.loadKDString("排程业务类型",
                        "PayScheBillPreOneKeyScheValidator_13",
                        "tmc-psd-business"));
            }
            if (StringUtils.equals(businessType, PayBusinessTypeEnum.WALLETUP.getValue())) {
                if (EmptyUtil.isEmpty(payScheBill.getString("institutioncode"))) {
                    errList.add(ResManager.loadKDString("排款运营商机构编号",
                            "PayScheBillPreOneKeyScheValidator_14",
                            "tmc-psd-business"));
                }
                if (EmptyUtil.isEmpty(payScheBill.getString("institutionname"))) {
                    errList.add(ResManager.loadKDString("排款运营商机构名称",
                            "PayScheBillPreOneKeyScheValidator_15",
                            "tmc-psd-business"));
                }
            }
        }

        if (!errList.isEmpty()) {
            addErrorMessage(extendedDataEntity, String.format(
                    ResManager.loadKDString("%s不能为空。",
                            "PayScheBillPreOneKeyScheValidator_4",
                            "tmc-psd-business"),
                    String.join("、", errList)));
            this.hasError = true;
        }
    }

    /**
     * Runs only after every bill passed checkPreConditions, so acctbank and settletype are
     * non-null here. Each failed rule adds its own message and checking continues, so one bill can
     * collect several errors.
     */
    private void checkBusiness(Map<ExtendedDataEntity, DynamicObject> map) {
        for (Map.Entry<ExtendedDataEntity, DynamicObject> entry : map.entrySet()) {
            ExtendedDataEntity extendedDataEntity = entry.getKey();
            DynamicObject payScheBill = entry.getValue();

            //校验排程日期
            checkExpectDate(extendedDataEntity, payScheBill);
            // 校验账户币别、结算方式、支付渠道，有一项不符就报错
            DynamicObject accountBank = payScheBill.getDynamicObject("acctbank");
            // The bill's pay currency must be one of the currencies listed on the payment account.
            // An account that lists no currencies therefore rejects every bill.
            DynamicObjectCollection currencyCollection = accountBank.getDynamicObjectCollection("currency");
            List<Object> currencyIds = currencyCollection.stream().map(
                    c -> c.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            if (!currencyIds.contains(payScheBill.getDynamicObject(
                    "paycurrency").getPkValue())) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("付款排程单的付款账户不支持所选的付款币种。",
                                "PayScheBillPreOneKeyScheValidator_7",
                                "tmc-psd-business"));
            }
            DynamicObject settleType = payScheBill.getDynamicObject("settletype");
            DynamicObjectCollection settleTypeCollection = accountBank.getDynamicObjectCollection("settlementtype");
            List<Object> settleTypeIds = settleTypeCollection.stream().map(
                    c -> c.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            // An account with no settlement types listed accepts any settlement type. Otherwise
            // the bill's type must be in the list, and the message names the rejected type.
            if (!settleTypeCollection.isEmpty() && !settleTypeIds.contains(settleType.getPkValue())) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("付款排程单的付款账户不支持结算方式“%s”。",
                                "PayScheBillPreOneKeyScheValidator_8",
                                "tmc-psd-business"), settleType.getString("name")));
            }
            String paymentChannel = payScheBill.getString("paymentchannel");
            // Boolean.valueOf parses the CONNECT value, so the BEI channel requires
            // issetbankinterface to equal that Boolean. The ONLINEBANK channel instead requires
            // isopenbank, and any other channel passes both checks.
            if (Objects.equals(paymentChannel, PayChannelEnum.BEI.getValue())
                    && !Objects.equals(accountBank.get("issetbankinterface"),
                    Boolean.valueOf(BankInterFaceEnum.CONNECT.getValue()))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("付款排程单付款账户未开通银企直连。",
                                "PayScheBillPreOneKeyScheValidator_9",
                                "tmc-psd-business"));
            } else if (Objects.equals(paymentChannel, PayChannelEnum.ONLINEBANK.getValue())
                    && !accountBank.getBoolean("isopenbank")) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("付款排程单付款账户未开通网上银行。",
                                "PayScheBillPreOneKeyScheValidator_10",
                                "tmc-psd-business"));
            }

            String freezeStatus = payScheBill.getString("freezestatus");
            // Comparing from the enum side makes a null freeze status fail as well, so only an
            // explicit UnFrozen value passes.
            if (!FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("冻结的数据无法进行一键排程操作。",
                                "PayScheBillPreOneKeyScheValidator_11",
                                "tmc-psd-business"));
            }
        }
    }

    /**
     * 校验排程日期
     */
    private void checkExpectDate(ExtendedDataEntity extendedDataEntity, DynamicObject payScheBill) {
        // Only the presence of a schedule date is checked here, not its value against any period
        // or the current date.
        if (Objects.isNull(payScheBill.get("expectdate"))) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("付款排程单的排程付款日期不能为空。",
                            "PayScheBillPreOneKeyScheValidator_5",
                            "tmc-psd-business"));
        }
    }
}
