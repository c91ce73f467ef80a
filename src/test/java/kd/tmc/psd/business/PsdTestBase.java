package kd.tmc.psd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** Each test starts on a database holding only the module's preset data, as user 1 of org 100, and loads its data the way the host launcher does. */
public abstract class PsdTestBase {

    @BeforeEach
    void resetPlatform() throws Exception {
        // The database is reset before the context and preset are set up, so no rows from a
        // previous test remain when the preset loads.
        DB.reset();
        RequestContext.set(new RequestContext("1", 100L));
        Launcher.loadPreset();
    }

    /** Loads a data file of src/test/resources ({"entity": [rows]}, references by id). */
    protected static void load(String resource) throws Exception {
        Launcher.load(Paths.get("src/test/resources", resource));
    }

    /** Runs an operation through the operation registry on ids (or on given DynamicObjects), with "key=value" operation variables. */
    protected static OperationResult op(String entity, String opKey, Object[] ids, String... variables) {
        OperateOption option = OperateOption.create();
        for (String kv : variables) {
            // Split at the first '=' only, so a value may itself contain '='. An entry with no '='
            // throws StringIndexOutOfBoundsException.
            option.setVariableValue(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        // Dispatch is on the array's runtime type: an Object[] holding DynamicObjects is still
        // treated as ids.
        return ids instanceof DynamicObject[] ? TmcOperateServiceHelper.execOperate(opKey, entity, (DynamicObject[]) ids, option)
                : TmcOperateServiceHelper.execOperate(opKey, entity, ids, option);
    }

    /** The operation's error messages, one a line. */
    protected static String errors(OperationResult r) {
        return TmcOperateServiceHelper.decodeErrorMsg(r);
    }

    protected static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Reloads pay schedule bill psd_schedulebill id. */
    protected static DynamicObject bill(long id) {
        return load("psd_schedulebill", id);
    }

    /** An amount equal to the expected one, whatever its scale. */
    protected static void assertAmount(Object expected, BigDecimal actual) {
        // compareTo ignores scale, so 60 matches 60.00. The expected value may be a number or
        // numeric text.
        assertEquals(0, new BigDecimal(String.valueOf(expected)).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    protected static void assertAmount(Object expected, DynamicObject o, String field) {
        BigDecimal actual = o.getBigDecimal(field);
        assertEquals(0, new BigDecimal(String.valueOf(expected)).compareTo(actual), field + " of " + o.getPkValue() + ": expected " + expected + " but was " + actual);
    }
}
