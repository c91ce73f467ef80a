/*
 * Scheduled-task entry point whose execute body is empty, so each run returns without doing any
 * work.
 */
package kd.tmc.psd.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class ChargeBackTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(DiffSplitTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }

}
