// Stand-in for the Kingdee Cosmic platform's kd.bos.db.tx.TXHandle: close commits unless markRollback was called (then the handle's work is undone).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private final String name;
    private final Connection conn;
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name) {
        this.name = name;
        this.conn = DB.getConnection();
        try {
            if (DEPTH.get()[0]++ == 0) {
                conn.setAutoCommit(false);
                savepoint = null;
            } else {
                savepoint = conn.setSavepoint();
            }
        } catch (SQLException e) {
            DEPTH.get()[0]--;
            throw new IllegalStateException(e);
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        DEPTH.get()[0]--;
        try {
            if (savepoint == null) {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } else if (rollback) {
                conn.rollback(savepoint);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("TX " + name + ": " + e.getMessage(), e);
        }
    }

    public void commit() {
        if (!rollback && !closed && savepoint == null) {
            try {
                conn.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }
}
