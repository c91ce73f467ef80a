// Stand-in helper of the Kingdee Cosmic platform (kd.bos.algo): a DataSet over rows held in memory (raw SQL result or query rows).
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataSet implements DataSet {
    private final List<Map<String, Object>> rows;
    private final DynamicObjectCollection source;
    private int pos;

    /** rows keyed by lower-case field; source = the query rows they came from, or null. */
    public ListDataSet(List<Map<String, Object>> rows, DynamicObjectCollection source) {
        this.rows = rows;
        this.source = source;
    }

    public DynamicObjectCollection getSource() {
        return source;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        final Map<String, Object> m = rows.get(pos++);
        return new Row() {
            public Object get(String f) {
                return m.containsKey(f) ? m.get(f) : m.get(f.toLowerCase());
            }

            public Long getLong(String f) {
                Object v = get(f);
                return v == null ? null : DynamicObject.toLong(v);
            }

            public String getString(String f) {
                Object v = get(f);
                return v == null ? null : v.toString();
            }
        };
    }

    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    public void close() {
    }
}
