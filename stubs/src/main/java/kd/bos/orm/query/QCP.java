// Stand-in for the Kingdee Cosmic platform's kd.bos.orm.query.QCP: QFilter operator names.
package kd.bos.orm.query;

/**
 * Only equals and in exist here, while the platform's QCP names more operators.
 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
