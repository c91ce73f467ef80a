package kd.tmc.psd.business.service.paysche;

import java.util.Set;

import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;

/**
 * The bank-side methods are keyed by bank account id and the business-side methods by funds
 * organisation id. All of them return sets of DraftBillCoreData.
 */
public interface IDraftBillProvider {
	/**
	 * 获取银行账户的银企联应收数据
	 * @param accountId 银行账户id
	 */
	Set<DraftBillCoreData> getAllBankBills(long accountId);
	/**
	 * 获取银行账户的银企联付款单数据
	 * @param accountId 银行账户id
	 */
	Set<DraftBillCoreData> getAllBankPayBills(long accountId);
	
	/**
	 * 获取资金组织下的所有业务应收数据
	 * @param orgId 资金组织id
	 */
	Set<DraftBillCoreData> getAllBizBills(long orgId);
	
	/**
	 * 获取资金组织下的所有业务付款单数据
	 * @param orgId 资金组织id
	 */
	Set<DraftBillCoreData> getAllBizPayBills(long orgId);
}
