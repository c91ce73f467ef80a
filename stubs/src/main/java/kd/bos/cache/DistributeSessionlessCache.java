// Stand-in for the Kingdee Cosmic platform's kd.bos.cache.DistributeSessionlessCache: a shared key/value, list and set cache; get* give null for absent keys.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    <T> T get(String key);

    void addList(String key, String[] values, int timeout);

    void addToSet(String key, String[] values);

    void expireAfter(String key, int timeout);

    String[] getList(String key);

    int getListLength(String key);

    String getListObject(String key, int index);

    String[] getSetValues(String key);

    void put(String key, String value);

    void put(String key, String value, int timeout);

    void remove(String key);

    void remove(String[] keys);

    void setListObject(String key, int index, String value);
}
