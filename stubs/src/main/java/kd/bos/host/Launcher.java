// Stand-in for the Kingdee Cosmic host that loads this plug-in: sets the request context and runs a script of commands.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.KdMetaRegistry;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Usage: java kd.bos.host.Launcher SCRIPT   (-Dkd.user=1 -Dkd.org=100 set the request context).
 * Commands, one a line: load FILE.json | show ENTITY [ID ...] | op ENTITY OPKEY ID ... [key=value ...]
 * | task CLASS [key=value ...] | call CLOUD APP SERVICE METHOD ARG ... | upgrade CLASS
 */
public class Launcher {
    private static final Pattern TOKEN = Pattern.compile("'([^']*)'|(\\S+)");
    private static Path dir;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher SCRIPT");
            System.exit(2);
        }
        // The request context comes from the system properties kd.user and kd.org, which default
        // to "1" and 100. On the platform it comes from the signed-in session.
        RequestContext.set(new RequestContext(System.getProperty("kd.user", "1"), Long.parseLong(System.getProperty("kd.org", "100"))));
        loadPreset();
        Path script = Paths.get(args[0]);
        dir = script.toAbsolutePath().getParent();
        int failed = 0;
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(tokens(line));
            } catch (Throwable e) {
                failed++;
                Throwable c = e.getCause() != null && e.getClass().getName().endsWith("InvocationTargetException") ? e.getCause() : e;
                System.out.println("error: " + c);
            }
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    private static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            t.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return t;
    }

    private static void run(List<String> t) throws Exception {
        String cmd = t.get(0);
        List<String> rest = t.subList(1, t.size());
        if ("load".equals(cmd)) {
            load(dir.resolve(t.get(1)));
        } else if ("show".equals(cmd)) {
            show(t.get(1), rest.subList(1, rest.size()));
        } else if ("op".equals(cmd)) {
            List<Object> ids = new ArrayList<>();
            OperateOption option = OperateOption.create();
            for (String s : rest.subList(2, rest.size())) {
                int eq = s.indexOf('=');
                if (eq > 0) {
                    option.setVariableValue(s.substring(0, eq), s.substring(eq + 1));
                } else {
                    ids.add(Long.valueOf(s));
                }
            }
            OperationResult r = TmcOperateServiceHelper.execOperate(t.get(2), t.get(1), ids.toArray(), option);
            System.out.println("success: " + r.isSuccess() + ", success ids: " + r.getSuccessPkIds());
            String err = TmcOperateServiceHelper.decodeErrorMsg(r);
            if (err != null && !err.trim().isEmpty()) {
                System.out.println("errors: " + err.trim());
            }
        } else if ("task".equals(cmd)) {
            Map<String, Object> params = new LinkedHashMap<>();
            for (String s : rest.subList(1, rest.size())) {
                params.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
            }
            ((AbstractTask) Class.forName(t.get(1)).newInstance()).execute(RequestContext.get(), params);
            System.out.println("done");
        } else if ("call".equals(cmd)) {
            Object[] args = rest.subList(4, rest.size()).toArray();
            System.out.println(String.valueOf(DispatchServiceHelper.invokeBizService(t.get(1), t.get(2), t.get(3), t.get(4), args)));
        } else if ("upgrade".equals(cmd)) {
            // The upgrade service gets fixed arguments here: empty strings, with "tmc" as the
            // third. The platform's upgrade run supplies its own values for these arguments.
            UpgradeResult r = ((IUpgradeService) Class.forName(t.get(1)).newInstance()).beforeExecuteSqlWithResult("", "", "tmc", "");
            System.out.println("success: " + r.isSuccess() + (r.getErrorInfo() != null ? ", errorInfo: " + r.getErrorInfo() : ""));
        } else {
            throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** {"entity": [ {field: value, entry: [ {field: value} ]} ]}: builds the objects from the schema and saves them. */
    public static void load(Path file) throws Exception {
        load(JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField));
    }

    /** The module's preset data (kdmeta/data-psd.json: its parameters' defaults and the workbench's field mapping), installed as the platform installs an app's data. */
    public static void loadPreset() throws Exception {
        for (JSONObject data : KdMetaRegistry.readAll("kdmeta/data-psd.json")) {
            load(data);
        }
    }

    private static void load(JSONObject data) throws Exception {
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(obj, rows.getJSONObject(i));
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            System.out.println(entity + ": " + objs.size() + " saved");
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) throws Exception {
        for (String f : row.keySet()) {
            Object v = row.get(f);
            DynamicProperty p = obj.getDataEntityType().getProperty(f);
            if (p == null) {
                throw new IllegalArgumentException("no field " + f + " in " + obj.getDataEntityType().getName());
            }
            if ("entry".equals(p.getKind())) {
                JSONArray entryRows = (JSONArray) v;
                for (int i = 0; i < entryRows.size(); i++) {
                    fill(obj.getDynamicObjectCollection(f).addNew(), entryRows.getJSONObject(i));
                }
            } else if ("mulbasedata".equals(p.getKind())) {
                for (Object id : (JSONArray) v) {
                    obj.getDynamicObjectCollection(f).addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(f, "date".equals(p.getKind()) ? today(v) : v);
            }
        }
    }

    /** "today" or "today+N" keeps a date valid on any day; other values are converted by the field's kind on set. */
    private static Object today(Object v) {
        String s = String.valueOf(v);
        return s.startsWith("today") ? DateUtils.getNextDay(new Date(), s.length() > 5 ? Integer.parseInt(s.substring(5).replace("+", "")) : 0) : v;
    }

    private static void show(String entity, List<String> idText) {
        List<Object> ids = new ArrayList<>();
        if (idText.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[0], "id")) {
                ids.add(row.get("id"));
            }
        } else {
            for (String s : idText) {
                ids.add(Long.valueOf(s));
            }
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
        System.out.println(entity + ": " + objs.length + " record(s)");
        for (DynamicObject obj : objs) {
            System.out.println("  id " + obj.getPkValue());
            print(obj, "    ");
        }
    }

    /** Prints each non-empty field (empty, zero and false are left out); entry rows indented. */
    private static void print(DynamicObject obj, String indent) {
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            String f = p.getName();
            if ("entry".equals(p.getKind())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(f)) {
                    System.out.println(indent + f + " row " + row.getPkValue() + ":");
                    print(row, indent + "  ");
                }
                continue;
            }
            Object v = "text".equals(p.getKind()) || "multilang".equals(p.getKind()) ? obj.getString(f) : obj.get(f);
            String s = format(v);
            if (!"id".equals(f) && !"seq".equals(f) && !s.isEmpty() && !"0".equals(s) && !"false".equals(s) && !"[]".equals(s)) {
                System.out.println(indent + f + ": " + s);
            }
        }
    }

    private static String format(Object v) {
        if (v == null) {
            return "";
        } else if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        } else if (v instanceof DynamicObjectCollection) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(format(row.get("fbasedataid")));
            }
            return ids.toString();
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        } else if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return String.valueOf(v);
    }
}
