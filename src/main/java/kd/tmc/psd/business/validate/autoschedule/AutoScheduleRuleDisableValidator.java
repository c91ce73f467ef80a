/*
 * Disabling passes without checks: validate adds no errors, and getSelector names only the
 * disabledate field.
 */
package kd.tmc.psd.business.validate.autoschedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 付款计划-自动排程规则禁用校验器
 * 
 */
public class AutoScheduleRuleDisableValidator extends AbstractTmcBizOppValidator {

    
    /**
     * A new list is built on each call, so a caller can change it without affecting later calls.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<String>();
        lst.add("disabledate");
        return lst;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        
    }
}
