// Stand-in for the Kingdee Cosmic platform's kd.bos.workflow.engine.msg.info.MessageInfo: a message-center message (title, content, receivers, type, tag).
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    private String title;
    private String content;
    private String type;
    private String notifyType;
    private List<Long> userIds;
    private ILocaleString messageTag;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    @Override
    public String toString() {
        return "MessageInfo{title=" + title + ", type=" + type + ", notifyType=" + notifyType + ", userIds=" + userIds
                + ", tag=" + messageTag + ", content=" + content + "}";
    }
}
