// Stand-in for the Kingdee Cosmic platform's kd.bos.db.tx.TX: transactions on this thread's connection; a nested requiresNew is a savepoint.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle("");
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }
}
