// Stand-in for the Kingdee Cosmic platform's kd.bos.db.tx.TX: requiresNew = an independent transaction on its own connection; required = join the open one (or begin one).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle("", false);
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name, false);
    }

    /** Joins the transaction open on this thread, or begins one when none is (host hook: the operation runner). */
    public static TXHandle required() {
        return new TXHandle("", true);
    }
}
