/*
 * Shared helpers for data check tasks: deciding when checking stops for the day, recording each
 * result, alerting a user on failures and ordering the enabled tasks for a run. Settings come from
 * the newest bd_checkdata_parameter row via getParameters, and task details from enabled
 * bd_datachecktask rows via getTask. saveResult is the central path: on failure it resolves a
 * phone number (task first, parameters second), sends notices through notice and sendSmsMsg, and
 * logs through writeLog. Then, on every call, it writes a bd_datacheckrecord row and, except for
 * the start and end marker texts, a DataCollect event. sortTask reads the newest record to resume
 * after the task that last saved a result.
 */
package kd.tmc.psd.business.service.paysche.check.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class DataCheckUtil {

    /**
     * Field on check records holding the task number; sortTask compares it with the task's number
     * field.
     */
    private static final String  DATACHECKTASKNO = "datachecktaskno";

    private static final  String NUMBER = "number";

    private static final  String APPID = "appid";

    private static Log  logger = LogFactory.getLog(DataCheckUtil.class);


    /**
     * 判断系统是否达到数据检测的停止时间
     * 检测参数 stoptime 为空时，当前时间达到5点即停止检测
     * 如果参数值不为空，当前时间达到设定时间即停止检测。
     */

    public static boolean isStop() {
        // Default stop hour, used when there is no parameter row or stoptime is blank.
        int time = 5;
        //参数为空时使用默认停止时间
        HashMap<String, Object> map = getParameters();
        if (!map.isEmpty() && StringUtils.isNotBlank(map.get("stoptime"))) {
            // The cast unboxes an Object, so stoptime must come back as an Integer or a
            // ClassCastException is thrown.
            time = (int)map.get("stoptime");
        }
        Date date = new Date();
        // Hour of day, 0 to 23, in the JVM's default time zone.
        int nowHour = date.getHours();
        // Checking is allowed only before the stop hour: with the default 5, hour 4 returns false
        // and hours 5 through 23 return true.
        if (nowHour < time) {
            return false;
        }
        return true;
    }

    /**
     * 保存检测结果至数据检测记录表中，and保存至埋点表中
     * @param taskId  任务号
     * @param appid  appid
     * @param isPass  是否通过
     * @param checkResult  结果
     * @param plugin  插件
     */

    public static void saveResult(String taskId, String appid, boolean isPass, String checkResult,String plugin) {
        // Alerts and error logs happen only for failures; passing results are just recorded.
        if (!isPass ) {
            String phone = null;
            DynamicObject taskObject = getTask(taskId);
            // A phone set on the enabled task overrides the global parameter phone; with neither,
            // no notice is sent.
            if (taskObject != null && StringUtils.isNotBlank(taskObject.getString("phone"))) {
                phone = taskObject.getString("phone");
            } else {
                HashMap<String, Object> map = getParameters();
                if (!map.isEmpty() && StringUtils.isNotBlank(map.get("phone"))) {
                    phone = (String)map.get("phone");
                }
            }
            //发送云之家消息通知
            if (StringUtils.isNotBlank(phone) && !"FIDataCheckScheduleTask start".equals(checkResult)
                    && !"FIDataCheckScheduleTask end".equals(checkResult)) {
                DataCheckUtil.notice(null, null,phone,checkResult);
            }
            writeLog(taskId,appid,checkResult,plugin);
        }
        //往数据检测记录表插入数据
        DynamicObject[] object = new DynamicObject[1];
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bd_datacheckrecord");
        DynamicObject dynamicObject = new DynamicObject(mainEntityType);
        dynamicObject.set(DATACHECKTASKNO, taskId);
        dynamicObject.set(APPID, appid);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("ispass", isPass?"1":"0");
        //字段名称长度要对照表单大小，255较保险
        if (StringUtils.isNotBlank(checkResult)) {
            if (checkResult.length() <= 255) {
                dynamicObject.set("checkresult_tag", checkResult);
                dynamicObject.set("checkresult", checkResult);
            } else {
                dynamicObject.set("checkresult_tag", checkResult);
                dynamicObject.set("checkresult", checkResult.substring(0, 255));
            }
        }
        object[0] = dynamicObject;
        SaveServiceHelper.save(object);
        //插入埋点相关表
        DataCollect data = new DataCollect();
        data.setFormId("bd_datachecktask");
        data.setProjectId("cosmic");
        data.setStoreId("server_beacon");
        data.setEventName("fi_datacheck");
        data.setCreatTime(new Date());
        Map<String,String> cusMap = new HashMap<>(1);
        cusMap.put("datachecktaskno", taskId);
        // Looked up again here because the earlier lookup only happens on failure; an unknown or
        // disabled task leaves the name out.
        DynamicObject taskObject = getTask(taskId);
        if (taskObject != null) {
            cusMap.put("datachecktaskname", taskObject.getString("name"));
        }
        cusMap.put("checkresult", checkResult);
        cusMap.put("ispass", isPass?"1":"0");
        cusMap.put(APPID, appid);
        data.setCusData(cusMap);
        if (!"FIDataCheckScheduleTask start".equals(checkResult) && !"FIDataCheckScheduleTask end".equals(checkResult)) {
            DataCollectServiceHelper.addData(data, null);
        }
    }

    /**
     * 发送云之家消息以及短信提醒
     */

    public static void notice(String eid, String openid,String phone,String checkResult) {
        DynamicObject object = null;
        // The recipient is a bos_user row matched by phone; without a phone or a match, nothing is
        // sent.
        if (StringUtils.isNotBlank(phone)) {
            QFilter phonefilter = new QFilter("phone", "=", phone);
            object = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] {phonefilter});
        }
        if (object != null) {
            // Two notices go out, yunzhijia and then sms; an exception is only logged, and one
            // thrown by the first send skips the second.
            try {
                sendSmsMsg(checkResult, object.getLong("id"), "yunzhijia");
                sendSmsMsg(checkResult, object.getLong("id"), "sms");
            } catch(Exception e) {
                //发送消息失败只记录日志
                logger.error(e);
            }
        }
    }

    /**
     * 日志记录
     */

    public static void writeLog(String taskId,String appid,String checkResult,String plugin) {
        // Builds a multi-line error entry holding the result, task number, appid and plugin.
        StringBuilder builder = new StringBuilder();
        builder.append("datacheckfailed:");
        builder.append(checkResult);
        builder.append("\n");
        builder.append("taskId:");
        builder.append(taskId);
        builder.append("\n");
        builder.append("appid:");
        builder.append(appid);
        builder.append("\n");
        builder.append("plugin:");
        builder.append(plugin);
        builder.append("\n");
        logger.error(builder.toString());
    }

    /**
     * 排序任务，若数据记录表为空，则执行所有任务 若不为空，则从小到大排序 先比较大于上一次执行任务号的 若上次执行的任务号是最大的则从头开始
     * 防止某一些任务长期无法执行，任务一次排查完
     * @return
     */

    public static List<DynamicObject> sortTask() {

        // Filled only in the rotated case; the other branch returns its query result directly.
        List<DynamicObject> list = new ArrayList<>(16);
        DynamicObject lastRecond = getLastRecond();
        DynamicObject lastTask = getLastTask();
        QFilter statusFilter = new QFilter("enable", "=", "1");

        // With no record, no enabled task, a blank number, or a last record that belongs to the
        // highest-numbered enabled task, all enabled tasks are returned in number order.
        if (lastRecond == null || lastTask == null
                || !StringUtils.isNotBlank(lastRecond.getString(DATACHECKTASKNO))
                || !StringUtils.isNotBlank(lastTask.getString(NUMBER))
                || lastRecond.getString(DATACHECKTASKNO).equals(lastTask.getString(NUMBER))) {
            return QueryServiceHelper.query("bd_datachecktask", "number,appid,plugin,name,cloudid",
                    new QFilter[] {statusFilter},NUMBER);
        } else {
            // Rotation example: enabled tasks 01, 02 and 03 with last record 02 give 03 followed
            // by 01 and 02, so the task after the last one recorded runs first.
            QFilter largeNumFilter = new QFilter(NUMBER, ">", lastRecond.getString(DATACHECKTASKNO));
            QFilter lessEqNumFilter = new QFilter(NUMBER, "<=", lastRecond.getString(DATACHECKTASKNO));
            List<DynamicObject> laterTasks = QueryServiceHelper.query("bd_datachecktask",
                    "number,appid,plugin,name,cloudid", new QFilter[] {largeNumFilter,statusFilter},NUMBER);
            List<DynamicObject> earlierTasks = QueryServiceHelper.query("bd_datachecktask",
                    "number,appid,plugin,name,cloudid", new QFilter[] {lessEqNumFilter,statusFilter},NUMBER);
            list.addAll(laterTasks);
            list.addAll(earlierTasks);
        }
        return list;

    }


    /**
     * 获取上次检测记录
     * @return
     */

    private static DynamicObject getLastRecond() {
        // Newest record by createtime, limited to one; records saved for the start and end markers
        // count here too.
        List<DynamicObject> list = QueryServiceHelper.query("bd_datacheckrecord", DATACHECKTASKNO, null, " createtime desc", 1);
        if (!list.isEmpty() && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }


    /**
     * 获取最后一条检测任务
     * @return
     */

    private static DynamicObject getLastTask() {
        QFilter statusFilter = new QFilter("enable", "=", "1");
        // Highest enabled task number, used by sortTask to tell whether the last record finished
        // the sequence.
        List<DynamicObject> list = QueryServiceHelper.query("bd_datachecktask", NUMBER, new QFilter[]{statusFilter}, "number desc", 1);
        if (!list.isEmpty() && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * 获取数据检测参数
     * @return
     */
    private static HashMap<String,Object> getParameters() {
        HashMap<String,Object> map = new HashMap<>();
        // Only the most recently modified parameter row is used; with none the map is empty, and
        // its values may still be null.
        DynamicObjectCollection collections = QueryServiceHelper.query("bd_checkdata_parameter", "phone,stoptime", null,
                "modifydate desc", 1);
        if (!collections.isEmpty()) {
            DynamicObject object = collections.get(0);
            map.put("phone", object.get("phone"));
            map.put("stoptime", object.get("stoptime"));
        }
        return map;
    }



    /**
     * 消息通知发送
     * @param content    内容
     * @param userId     用户id
     * @param type       通知类型
     */

    private static void sendSmsMsg(String content, Long userId, String type) {
        // 创建消息对象
        MessageInfo info = new MessageInfo();
        // 消息的标题
        info.setTitle(ResManager.loadKDString("数据检查有问题","FIDataCheckUtil_1","bos-ext-fi",new Object[0]));
        // 消息的正文内容
        StringBuilder sb = new StringBuilder();
        sb.append(content);
        info.setContent(sb.toString());
        // 消息的接收用户ID
        List<Long> userIds = new ArrayList<>();
        // One recipient per message; the notify type is the channel that notice passes in.
        userIds.add(userId);
        info.setUserIds(userIds);
        // 消息类型
        info.setType("message");
        // 消息的优先级
        ILocaleString messageTag = new LocaleString();
        messageTag.setLocaleValue_en("bec");
        messageTag.setLocaleValue_zh_CN(ResManager.loadKDString("紧急","FIDataCheckUtil_2","bos-ext-fi",new Object[0]));
        // Tags the message with a localized priority label shown to the recipient.
        info.setMessageTag(messageTag);
        //消息通知类型
        info.setNotifyType(type);
        MessageCenterServiceHelper.sendMessage(info); // 发送消息
    }
    /** 根据number 获取任务
     * @param number
     * @return
     */
    private  static DynamicObject getTask(String number){
        // Only enabled tasks match, so a disabled or unknown number returns null and callers fall
        // back to defaults; the first match is returned.
        QFilter numberFilter = new QFilter(NUMBER, "=", number);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        List<DynamicObject> list = QueryServiceHelper.query("bd_datachecktask", "name,phone",
                new QFilter[] {numberFilter,statusFilter});
        if (!list.isEmpty() && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }
}
