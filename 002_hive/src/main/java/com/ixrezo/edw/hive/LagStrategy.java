/*
 * Returns the value held before the current accept, so each row sees the previous row's value;
 * reset clears it to null for a partition's first row.
 */
package com.ixrezo.edw.hive;

public class LagStrategy implements Strategy<Object> {
        private Object currValue;
        private Object lagValue;

        @Override
        public void reset(Object value) {
            this.currValue = value;
            lagValue = null;
        }

        @Override
        public void accept(Object value) {
            lagValue = currValue;
            currValue = value;
        }

        public Object getValue() {return lagValue;}
}
