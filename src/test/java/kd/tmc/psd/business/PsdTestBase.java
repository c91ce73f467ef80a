package kd.tmc.psd.business;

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
        DB.reset();
        RequestContext.set(new RequestContext("1", 100L));
        Launcher.loadPreset();
    }

    /** Loads a data file of src/test/resources ({"entity": [rows]}, references by id). */
    protected static void load(String resource) throws Exception {
        Launcher.load(Paths.get("src/test/resources", resource));
    }

    /** Runs an operation through the operation registry, with "key=value" operation variables. */
    protected static OperationResult op(String entity, String opKey, Object[] ids, String... variables) {
        OperateOption option = OperateOption.create();
        for (String kv : variables) {
            option.setVariableValue(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return TmcOperateServiceHelper.execOperate(opKey, entity, ids, option);
    }

    protected static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
