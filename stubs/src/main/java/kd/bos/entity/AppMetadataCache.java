// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.AppMetadataCache: app metadata: the AppInfo of an app number (id = the number).
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
