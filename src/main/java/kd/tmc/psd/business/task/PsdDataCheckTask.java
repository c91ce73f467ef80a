/*
 * Scheduled job that runs data check plugins one after another. For each task it creates the
 * plugin class by name and logs the plugin's result.
 */
package kd.tmc.psd.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.psd.business.service.paysche.check.IPsdDataCheckTask;
import kd.tmc.psd.business.service.paysche.check.utils.DataCheckUtil;

/**
 * 数据检测调度：按 DataCheckUtil.sortTask() 的顺序执行各启用的数据检测任务（bd_datachecktask）的插件，到停止时间即止。
 */
public class PsdDataCheckTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PsdDataCheckTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        for (DynamicObject task : DataCheckUtil.sortTask()) {
            // The stop check runs before each task, so a stop ends the run between tasks, not
            // inside one.
            if (DataCheckUtil.isStop()) {
                return;
            }
            String plugin = task.getString("plugin");
            try {
                // The plugin class needs a public no-argument constructor; classes that are not
                // IPsdDataCheckTask are created but skipped without logging.
                Object checkTask = Class.forName(plugin).getConstructor().newInstance();
                if (checkTask instanceof IPsdDataCheckTask) {
                    logger.info("数据检测任务 {} 结果：{}", task.getString("number"), ((IPsdDataCheckTask) checkTask).execute());
                }
            } catch (Exception e) {
                logger.error("数据检测任务 " + task.getString("number") + " 执行失败：" + plugin, e);
            }
        }
    }
}
