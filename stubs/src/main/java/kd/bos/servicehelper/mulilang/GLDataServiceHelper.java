// Stand-in for the Kingdee Cosmic platform's kd.bos.servicehelper.mulilang.GLDataServiceHelper: the default locale id.
package kd.bos.servicehelper.mulilang;

public class GLDataServiceHelper {
    public static String getDefaultLocaleId() {
        return "zh_CN";
    }
}
