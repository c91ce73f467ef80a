// Stand-in for the Kingdee Cosmic platform's kd.bos.db.tx.TXHandle: an own transaction has its own connection (the thread's current one while it is the innermost open handle) and commits on close unless markRollback was called; a joined handle (TX.required inside a transaction) marks the transaction it joined.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();
    private final String name;
    private final TXHandle outer;
    private final TXHandle owner;
    private final Connection conn;
    private final Connection prevConn;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, boolean join) {
        this.name = name;
        this.outer = CURRENT.get();
        if (join && outer != null) {
            owner = outer.owner;
            conn = null;
            prevConn = null;
        } else {
            owner = this;
            conn = DB.newConnection();
            try {
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            prevConn = DB.useConnection(conn);
        }
        CURRENT.set(this);
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CURRENT.set(outer);
        if (owner != this) {
            return;
        }
        DB.useConnection(prevConn);
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("TX " + name + ": " + e.getMessage(), e);
        } finally {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // closing only
            }
        }
    }

    public void commit() {
        if (owner == this && !rollback && !closed) {
            try {
                conn.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void markRollback() {
        owner.rollback = true;
    }
}
