// Stand-in for the Kingdee Cosmic platform's kd.bos.schedule.executor.AbstractTask: a scheduled task; the host calls execute(RequestContext.get(), params).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
