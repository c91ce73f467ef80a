// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.entity.DataEntityState: whether the object was loaded from (or saved to) the database.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
