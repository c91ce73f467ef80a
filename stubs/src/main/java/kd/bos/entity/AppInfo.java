// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.AppInfo: an app; its id is the app number here.
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
