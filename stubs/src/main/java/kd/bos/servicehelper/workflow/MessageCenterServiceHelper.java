// Stand-in for the Kingdee Cosmic platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: "sends" a message by logging it and returns a new message id.
package kd.bos.servicehelper.workflow;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final AtomicLong SEQ = new AtomicLong();

    public static Long sendMessage(MessageInfo message) {
        long id = SEQ.incrementAndGet();
        LOG.info("message center: message {} sent: {}", id, message);
        return id;
    }
}
