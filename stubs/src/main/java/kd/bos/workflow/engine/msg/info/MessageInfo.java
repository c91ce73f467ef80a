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

    public MessageInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    @Override
    public String toString() {
        return "MessageInfo{title=" + title + ", type=" + type + ", notifyType=" + notifyType + ", userIds=" + userIds
                + ", content=" + content + "}";
    }
}
