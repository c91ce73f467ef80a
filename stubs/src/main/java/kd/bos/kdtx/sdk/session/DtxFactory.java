// Stand-in for the Kingdee Cosmic platform's kd.bos.kdtx.sdk.session.DtxFactory: makes EC sessions whose commit calls each registered branch handler now, each in its own transaction (or the caller's open one).
package kd.bos.kdtx.sdk.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.KdMetaRegistry;

public class DtxFactory {
    private static final Log LOG = LogFactory.getLog(DtxFactory.class);

    public static ECSession createEC(String businessType) {
        return new LocalECSession(businessType);
    }

    static class LocalECSession implements ECSession {
        private final String businessType;
        private final List<Object[]> branches = new ArrayList<>();

        LocalECSession(String businessType) {
            this.businessType = businessType;
        }

        @Override
        public void begin() {
            branches.clear();
        }

        @Override
        public void register(String cloud, String app, String service, Param param, String businessKey, String extra) {
            branches.add(new Object[]{cloud, app, service, param});
        }

        @Override
        public void rollback() {
            branches.clear();
        }

        @Override
        public void setDbRoute(DBRoute route) {
        }

        /**
         * Runs every branch: execute(param, null), each in its own transaction (joining the caller's when one is open: a branch
         * must not wait on rows the caller wrote and has not committed); failures are reported together at the end.
         * A failing branch keeps what it wrote before throwing (the charge-back branch restores its bills, saves, then throws).
         */
        @Override
        public void commit() {
            List<String> failures = new ArrayList<>();
            List<Object[]> todo = new ArrayList<>(branches);
            branches.clear();
            for (Object[] b : todo) {
                String name = b[0] + "/" + b[1] + "/" + b[2];
                TXHandle tx = TX.required();
                try {
                    EventualConsistencyService handler =
                            (EventualConsistencyService) KdMetaRegistry.newService((String) b[0], (String) b[1], (String) b[2]);
                    LOG.info("EC {}: branch {}", businessType, name);
                    handler.execute(b[3], null);
                } catch (Throwable e) {
                    LOG.error("EC " + businessType + ": branch " + name + " failed", e);
                    failures.add(name + ": " + e);
                } finally {
                    tx.close();
                }
            }
            if (!failures.isEmpty()) {
                throw new KDException("EC " + businessType + " commit failed: " + String.join("; ", failures));
            }
        }
    }
}
