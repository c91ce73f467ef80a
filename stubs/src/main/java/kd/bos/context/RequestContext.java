// Stand-in for the Kingdee Cosmic platform's kd.bos.context.RequestContext: the current user and org, set by the host or tests with RequestContext.set(new RequestContext(userId, orgId)).
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext("0", 0L);
    private String userId;
    private long orgId;
    private String accountId = "kd";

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

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
