/*
 * Keeps the value given to the latest reset and ignores accepted values, so getValue returns that
 * value unchanged.
 */
package com.ixrezo.edw.hive;

public class FirstValueStrategy implements Strategy<Object> {
    private Object value;

    @Override
    public void reset(Object value) {
        this.value = value;
    }

    @Override
    public void accept(Object value) {

    }

    @Override
    public Object getValue() {
        return value;
    }
}
