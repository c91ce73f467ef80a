// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.utils.Uuid16: a random 16-character id.
package kd.bos.dataentity.utils;

import kd.bos.login.utils.StringUtils;

public class Uuid16 {
    private final String value = StringUtils.randomWord(16);

    public static Uuid16 create() {
        return new Uuid16();
    }

    public String toString() {
        return value;
    }
}
