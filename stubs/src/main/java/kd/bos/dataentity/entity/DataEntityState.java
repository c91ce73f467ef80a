// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.entity.DataEntityState: whether the object was loaded from (or saved to) the database,
// and which properties were set since (dirty: saving an object from the database updates only those, as the platform's ORM does).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<String> dirty = new HashSet<>();
    private final Map<String, Object> loaded = new HashMap<>();

    /** Host helper: marks a property set since the object was loaded or saved. */
    public void setDirty(String name) {
        dirty.add(name);
    }

    /** Host helper: whether a property was set since the object was loaded or saved. */
    public boolean isDirty(String name) {
        return dirty.contains(name);
    }

    /** Host helper: the value a property had when the object was loaded or saved (kept for multi-basedata). */
    public void setLoadedValue(String name, Object value) {
        loaded.put(name, value);
    }

    public Object getLoadedValue(String name) {
        return loaded.get(name);
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        dirty.clear();
    }
}
