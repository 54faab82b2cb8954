package com.ixrezo.edw.hive;

/*
*
* Interface used to reuseing RunningStatistics producer implementation
*
*/
public interface Strategy<T> {

	/**
	*	invoked at the first element of the frame
	*/
	public void reset(T value);

	/**
	*
	*	invoked afront the value beeing added to the sum
	*/
	public void accept(T value);

	/**
	 * Returns the statistic for the elements accepted since the last reset.
	 */
	public T getValue();

}
