/*
 * Tracks the smallest value accepted since the last reset, ignoring null inputs; reset may seed
 * any value, including null.
 */
package com.ixrezo.edw.hive;

/*
*
* Produces running min
*
*/
public class RunningMinStrategy<T extends Comparable<T>> implements Strategy<T> {

	private T minValue;

	public void reset(T value) {
		this.minValue=value;
	}

	public void accept(T value) {
		if(minValue==null) {
			minValue=value;
		} else if(value!=null) {
			minValue=(minValue.compareTo(value)<0)?minValue:value;
		}
	}

	public T getValue() {
		return minValue;
	}
	
}
