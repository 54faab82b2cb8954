/*
 * Builds text from a partition's earlier values: later accepts append the held value to the
 * previous result, and nulls never replace the held value.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.io.Text;

public class LagConcatStrategy implements Strategy<Object> {
    private Object currValue;
    private Object lagValue;
    private Text myText = new Text();
    @Override
    public void reset(Object value) {
        this.currValue = value;
        lagValue = null;
    }

    @Override
    public void accept(Object value) {
        if (lagValue != null) {
            // currValue is non-null here, since lagValue only becomes non-null from a non-null
            // currValue.
            myText.set(lagValue.toString().concat(currValue.toString()));
            lagValue = myText;
        }
        else
        {
            lagValue=currValue;
        }
        if(value != null) {
            currValue = value;
        }

    }
    public Object getValue() {return lagValue;}

}
