// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.enums.MultiLangEnumBridge: the platform's translatable enum caption under the library's name.
package kd.tmc.fbp.common.enums;

public class MultiLangEnumBridge extends kd.bos.bundle.MultiLangEnumBridge {
    public MultiLangEnumBridge(String text, String resourceId, String project) {
        super(text, resourceId, project);
    }
}
