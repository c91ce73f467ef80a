// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.property.ItemClassProp: a reference whose entity key is held in a text field of the same object.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public ItemClassProp() {
    }

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.kind = "itemclass";
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
