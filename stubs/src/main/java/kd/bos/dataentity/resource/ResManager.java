// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.resource.ResManager: localisation: returns the given text (one locale).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
