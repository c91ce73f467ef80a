// Stand-in for the Kingdee Cosmic platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation from the registry kdmeta/operations-*.json (validators, services, the operation type's own change) in a transaction: the open one when there is one (joined: a failure marks it to roll back), else its own.
package kd.bos.servicehelper.operation;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.KdMetaRegistry;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

/**
 * Operations are taken from kdmeta/operations-*.json and run through a fixed sequence of steps,
 * whereas the platform's helper runs the operation as configured in the entity's form metadata,
 * with its registered plugins.
 */
public class OperationServiceHelper {
    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    public static OperationResult executeOperate(String opKey, String entityKey, DynamicObject[] dataEntities, OperateOption option) {
        return run(opKey, entityKey, dataEntities, null, option);
    }

    public static OperationResult executeOperate(String opKey, String entityKey, Object[] pkIds, OperateOption option) {
        return run(opKey, entityKey, null, pkIds, option);
    }

    /**
     * The operation run: bills (given, or loaded whole by id), validators (a row with an error drops out),
     * then for the rows left: beforeProcess, process, the type's own change, beforeCommit, commit,
     * afterProcess, onReturnOperation. An exception rolls the transaction back and calls handlerException.
     */
    static OperationResult run(String opKey, String entityKey, DynamicObject[] given, Object[] pkIds, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject entityOps = KdMetaRegistry.get("operations").getJSONObject(entityKey);
        JSONObject opDef = entityOps == null ? null : entityOps.getJSONObject(opKey);
        if (opDef == null) {
            return fail(result, entityKey, "operation \"" + opKey + "\" of entity \"" + entityKey
                    + "\" is not in kdmeta/operations-*.json");
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        Map<String, String> variables = opt.getVariables() == null ? new HashMap<>() : opt.getVariables();
        String type = opDef.getString("type") == null ? "none" : opDef.getString("type");
        LOG.info("operation {} on {} (type {}), variables {}", opKey, entityKey, type, variables);

        List<AbstractTmcBizOppService> services = new ArrayList<>();
        List<AbstractTmcBizOppValidator> validators = new ArrayList<>();
        try {
            for (String spec : strings(opDef.getJSONArray("services"))) {
                AbstractTmcBizOppService s = (AbstractTmcBizOppService) instantiate(spec);
                s.setOperationVariable(variables);
                s.setOperationResult(result);
                services.add(s);
            }
            for (String spec : strings(opDef.getJSONArray("validators"))) {
                AbstractTmcBizOppValidator v = (AbstractTmcBizOppValidator) instantiate(spec);
                v.setOption(opt);
                v.setEntityKey(entityKey);
                validators.add(v);
            }
        } catch (RuntimeException e) {
            LOG.error("operation " + opKey + " on " + entityKey + ": bad registry entry", e);
            return fail(result, entityKey, e.getMessage());
        }

        DynamicObject[] rows = new DynamicObject[0];
        boolean servicesStarted = false;
        Throwable failure = null;
        TXHandle tx = TX.required();
        try {
            List<DynamicObject> bills = loadBills(entityKey, given, pkIds, result);
            if ("save".equals(type)) {
                for (DynamicObject bill : bills) {
                    prepareSave(entityKey, bill);
                }
            }
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (DynamicObject bill : bills) {
                valid.add(new ExtendedDataEntity(bill));
            }
            for (AbstractTmcBizOppValidator v : validators) {
                if (valid.isEmpty()) {
                    break;
                }
                v.validate(valid.toArray(new ExtendedDataEntity[0]));
                for (OperateErrorInfo info : v.getValidateResult().getAllErrorInfo()) {
                    result.addErrorInfo(info);
                }
                valid.removeIf(v.getValidateResult()::isFailed);
            }
            rows = new DynamicObject[valid.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = valid.get(i).getDataEntity();
            }
            if (rows.length > 0) {
                servicesStarted = true;
                for (AbstractTmcBizOppService s : services) {
                    s.beforeProcess(valid);
                }
                for (AbstractTmcBizOppService s : services) {
                    s.process(rows);
                }
                ownChange(type, entityKey, rows);
                for (AbstractTmcBizOppService s : services) {
                    s.beforeCommit(rows);
                }
            }
        } catch (Throwable e) {
            tx.markRollback();
            failure = e;
        } finally {
            tx.close();
        }

        if (failure != null) {
            LOG.error("operation " + opKey + " on " + entityKey + " failed, rolled back", failure);
            if (servicesStarted) {
                for (AbstractTmcBizOppService s : services) {
                    try {
                        s.handlerException(rows);
                    } catch (Throwable e) {
                        LOG.error("handlerException of " + s.getClass().getName() + " failed", e);
                    }
                }
            }
            String msg = failure.getMessage() == null ? failure.toString() : failure.getMessage();
            fail(result, entityKey, msg);
            return result;
        }

        try {
            if (rows.length > 0) {
                for (AbstractTmcBizOppService s : services) {
                    s.afterProcess(rows);
                }
                for (AbstractTmcBizOppService s : services) {
                    s.onReturnOperation(result);
                }
            }
        } catch (Throwable e) {
            // committed already: report the error, nothing to undo
            LOG.error("operation " + opKey + " on " + entityKey + " failed after commit", e);
            fail(result, entityKey, e.getMessage() == null ? e.toString() : e.getMessage());
        }

        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        for (OperateErrorInfo info : result.getErrors()) {
            if (info.getPkValue() != null) {
                result.getSuccessPkIds().removeIf(pk -> String.valueOf(pk).equals(String.valueOf(info.getPkValue())));
            }
        }
        result.setSuccess(result.isSuccess() && result.getErrors().isEmpty() && !result.getSuccessPkIds().isEmpty());
        LOG.info("operation {} on {}: {}", opKey, entityKey, result);
        return result;
    }

    private static OperationResult fail(OperationResult result, String entityKey, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null, entityKey);
        info.setMessage(message);
        result.addErrorInfo(info);
        result.getSuccessPkIds().clear();
        result.setSuccess(false);
        return result;
    }

    private static List<DynamicObject> loadBills(String entityKey, DynamicObject[] given, Object[] pkIds, OperationResult result) {
        List<DynamicObject> bills = new ArrayList<>();
        if (given != null) {
            for (DynamicObject o : given) {
                if (o != null) {
                    bills.add(o);
                }
            }
            return bills;
        }
        if (pkIds == null || pkIds.length == 0) {
            return bills;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        Object[] ids = new Object[pkIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = toPk(pkIds[i]);
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ids, type);
        Map<String, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject o : loaded) {
            if (o != null) byPk.put(String.valueOf(o.getPkValue()), o);
        }
        for (Object id : ids) {
            DynamicObject o = byPk.remove(String.valueOf(id));
            if (o != null) {
                bills.add(o);
            } else if (!containsPk(bills, id)) {
                OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, id, entityKey);
                info.setMessage("no " + entityKey + " with id " + id);
                result.addErrorInfo(info);
            }
        }
        return bills;
    }

    private static boolean containsPk(List<DynamicObject> bills, Object id) {
        for (DynamicObject o : bills) {
            if (String.valueOf(o.getPkValue()).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    private static Object toPk(Object id) {
        if (id instanceof String && ((String) id).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) id).trim());
        }
        if (id instanceof Integer) {
            return ((Integer) id).longValue();
        }
        return id;
    }

    /** As the platform's save does before the validators: new ids for a new bill and its new entry rows, an empty billno numbered. */
    private static void prepareSave(String entityKey, DynamicObject bill) {
        DataStore.assignIds(bill);
        if (bill.getDataEntityType().getProperty("billno") != null && bill.getString("billno").isEmpty()) {
            bill.set("billno", CodeRuleHelper.generateNumber(entityKey, bill, null, null));
        }
    }

    /** The operation type's own change to the rows that passed. */
    private static void ownChange(String type, String entityKey, DynamicObject[] rows) {
        switch (type) {
            case "save":
                SaveServiceHelper.save(rows);
                break;
            case "delete":
                Object[] pks = new Object[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    pks[i] = rows[i].getPkValue();
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityKey), pks);
                break;
            case "submit":
                setAndSave(rows, "billstatus", "B");
                break;
            case "unsubmit":
            case "unaudit":
                setAndSave(rows, "billstatus", "A");
                break;
            case "audit":
                setAndSave(rows, "billstatus", "C");
                break;
            case "enable":
                setAndSave(rows, "enable", "1");
                break;
            case "disable":
                setAndSave(rows, "enable", "0");
                break;
            case "none":
                break;
            default:
                throw new IllegalStateException("unknown operation type \"" + type + "\" in kdmeta/operations-*.json");
        }
    }

    private static void setAndSave(DynamicObject[] rows, String field, String value) {
        for (DynamicObject row : rows) {
            row.set(field, value);
        }
        SaveServiceHelper.save(rows);
    }

    private static List<String> strings(JSONArray arr) {
        List<String> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                list.add(arr.getString(i));
            }
        }
        return list;
    }

    /** "fqcn" or "fqcn(args)" with the args as JSON literals, e.g. "x.PayScheProcSaveOrSubmit(true)". */
    static Object instantiate(String spec) {
        String s = spec.trim();
        String cls = s;
        Object[] args = new Object[0];
        int p = s.indexOf('(');
        if (p > 0 && s.endsWith(")")) {
            cls = s.substring(0, p).trim();
            JSONArray a = JSON.parseArray("[" + s.substring(p + 1, s.length() - 1) + "]");
            args = a.toArray();
        }
        try {
            for (Constructor<?> c : Class.forName(cls).getConstructors()) {
                if (c.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] types = c.getParameterTypes();
                Object[] conv = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    conv[i] = com.alibaba.fastjson.util.TypeUtils.castToJavaBean(args[i], types[i]);
                }
                return c.newInstance(conv);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("cannot create " + spec + ": " + e, e);
        }
        throw new IllegalStateException("cannot create " + spec + ": no public constructor with " + args.length + " argument(s)");
    }
}
