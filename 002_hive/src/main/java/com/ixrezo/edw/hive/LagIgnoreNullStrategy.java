/*
 * Returns the last non-null value held before the current accept, or null after reset; a null
 * input leaves the held value unchanged.
 */
package com.ixrezo.edw.hive;

public class LagIgnoreNullStrategy implements Strategy<Object> {
    private Object currValue;
     private Object lagValue;

     @Override
     public void reset(Object value) {
         currValue = value;
         lagValue = null;
     }

     @Override
     public void accept(Object value) {
         lagValue = currValue;
         if(value != null) {
             currValue = value;
         }
     }

     public Object getValue() {return lagValue;}
}
