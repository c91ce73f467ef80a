// Stand-in for the Kingdee Cosmic platform's kd.bos.kdtx.sdk.session.ec.ECSession: an eventual-consistency session; commit runs each registered branch.
package kd.bos.kdtx.sdk.session.ec;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;

public interface ECSession {
    void begin();

    void commit();

    /** cloud/app/service name the branch handler in kdmeta/services-*.json. */
    void register(String cloud, String app, String service, Param param, String businessKey, String extra);

    void rollback();

    void setDbRoute(DBRoute route);
}
