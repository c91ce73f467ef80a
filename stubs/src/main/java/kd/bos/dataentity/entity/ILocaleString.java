// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.entity.ILocaleString: a text with per-locale values.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    void setLocaleValue_en(String value);

    void setLocaleValue_zh_CN(String value);
}
