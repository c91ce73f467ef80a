// Stand-in for the Kingdee Cosmic platform's kd.bos.cache.DistributeSessionlessCache: a shared key/value, list and set cache; get* give null for absent keys.
package kd.bos.cache;

import java.math.BigDecimal;
import java.util.*;
import java.util.function.*;

public interface DistributeSessionlessCache {
    <T> T get(String a0);

    void addList(String a0, String[] a1, int a2);

    void addToSet(String a0, String[] a1);

    void expireAfter(String a0, int a1);

    String[] getList(String a0);

    int getListLength(String a0);

    String getListObject(String a0, int a1);

    String[] getSetValues(String a0);

    void put(String a0, String a1);

    void put(String a0, String a1, int a2);

    void remove(String a0);

    void remove(String[] a0);

    void setListObject(String a0, int a1, String a2);
}
