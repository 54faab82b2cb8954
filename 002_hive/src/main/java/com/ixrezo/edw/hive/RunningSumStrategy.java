/*
 * Keeps a running total through the subclass's sum hook; the first value after a null total seeds
 * it, later nulls are skipped.
 */
package com.ixrezo.edw.hive;

/*
*
* Produces running sum of values
*
*/
public abstract class RunningSumStrategy<T> implements Strategy<T> {

	//sums stored
	private T sumValue;


	public void reset(T value) {
		this.sumValue=value;
	}

	public void accept(T value) {
		if(sumValue==null) {
			sumValue=value;
		} else if(value!=null) {
			sumValue=sum(sumValue,value);
		}
	}
	
	protected abstract T sum(T left,T right);

	public T getValue() {
		return sumValue;
	}
	
	
}
