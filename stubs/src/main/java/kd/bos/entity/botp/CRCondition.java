// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.botp.CRCondition: a rule condition stored as JSON {"expression": "<formula>"}; buildFullFormula gives the formula ("" if none).
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {
    private String expression;

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String buildFullFormula(MainEntityType type) {
        return expression == null ? "" : expression.trim();
    }
}
