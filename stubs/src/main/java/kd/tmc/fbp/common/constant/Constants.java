// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.constant.Constants: shared constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
