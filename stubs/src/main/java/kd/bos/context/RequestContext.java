// Stand-in for the Kingdee Cosmic platform's kd.bos.context.RequestContext: the current user and org, set by the host or tests with RequestContext.set(new RequestContext(userId, orgId)).
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext("0", 0L);
    private final String userId;
    private final long orgId;

    public RequestContext(String userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Makes ctx the current context (for every thread). */
    public static void set(RequestContext ctx) {
        current = ctx;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserId() {
        return userId;
    }

    /** The one tenant account, "kd". */
    public String getAccountId() {
        return "kd";
    }
}
