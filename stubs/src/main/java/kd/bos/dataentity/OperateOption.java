// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.OperateOption: string variables handed to an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.containsKey(key) ? variables.get(key) : defaultValue;
    }

    /** The live variable map. */
    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
