// Stand-in for the Kingdee Cosmic platform's kd.bos.entity.validate.ErrorLevel: the level of an operation/validation message (Warning does not fail the row).
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning;
}
