// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.entity.LocaleString: zh_CN and en values; getLocaleValue gives zh_CN (else en).
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String zhCN;
    private String en;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.zhCN = value;
    }

    public String getLocaleValue() {
        return zhCN != null ? zhCN : en;
    }

    public void setLocaleValue_en(String value) {
        this.en = value;
    }

    public void setLocaleValue_zh_CN(String value) {
        this.zhCN = value;
    }

    public String toString() {
        return getLocaleValue();
    }
}
