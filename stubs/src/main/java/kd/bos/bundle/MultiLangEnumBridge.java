// Stand-in for the Kingdee Cosmic platform's kd.bos.bundle.MultiLangEnumBridge: a translatable enum caption; loadKDString returns the text as written.
package kd.bos.bundle;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project, Object... args) {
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
