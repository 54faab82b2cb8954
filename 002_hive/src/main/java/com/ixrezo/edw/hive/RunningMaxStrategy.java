/*
 * Tracks the largest value accepted since the last reset, ignoring null inputs; reset may seed any
 * value, including null.
 */
package com.ixrezo.edw.hive;

/*
*
* Produces running max
*
*/
public class RunningMaxStrategy<T extends Comparable<T>> implements Strategy<T> {

	private T maxValue;

	public void reset(T value) {
		this.maxValue=value;
	}

	public void accept(T value) {
		if(maxValue==null) {
			maxValue=value;
		} else if(value!=null) {
			maxValue=(maxValue.compareTo(value)>0)?maxValue:value;
		}
	}

	public T getValue() {
		return maxValue;
	}
	
}
