// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.enums.MultiLangEnumBridge: a translatable enum caption; loadKDString returns the text as written.
package kd.tmc.fbp.common.enums;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
