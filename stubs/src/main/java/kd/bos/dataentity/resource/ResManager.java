// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.resource.ResManager: localisation: returns the given text (one locale), formatted with the args when there are any ({0} placeholders or %s ones, as the callers write them).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : text.contains("{0}") ? java.text.MessageFormat.format(text, args) : String.format(text, args);
    }
}
