/*
 * Sums the most recent values inside a window whose size reset reads from an IntWritable argument;
 * accept appends each value and drops the oldest past that size. getValue recomputes lazily
 * through the subclass hooks only after the queue changed, counting nulls as window slots but not
 * as addends.
 */
package com.ixrezo.edw.hive;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.hadoop.io.IntWritable;

/*
*
* Produces running sum of values restricted by moving window
* wraping-around
*
*/
public abstract class RunningSumLimitStrategy<T> implements Strategy<T> {

	private Queue<T> sumQueue=new LinkedList<T>();
	private boolean queueChanged=false;
	//sums stored
	private T sumValue=null;

	private int limit;

	public void reset(T value) {
		sumQueue.clear();
		queueChanged=true;
		//reinitialize
		if(value!=null && value instanceof IntWritable) {
			limit=((IntWritable)value).get();
		} else {
			throw new IllegalArgumentException("Invalid argument: " + value);
		}
		
	}

	public void accept(T value) {
		queueChanged=sumQueue.offer(value);
		//if value is not added
		if(!queueChanged) {
			return;
		}
		//eliminate from the sum excess elements
		while(sumQueue.size()>limit) {
			sumQueue.poll();
			queueChanged=true;
		}
	}

	public T getValue() {
		if(queueChanged) {
			if(sumValue==null) {
				sumValue=initSum();
			} else {
				resetSum(sumValue);
			}
			int i=0;
			for(T value : sumQueue) {
				if(value!=null) {
					sumValue=sum(sumValue,value);
					i++;
				}
			}
			// With no non-null value in the window the result is null rather than an empty sum.
			if(i==0) {
				sumValue=null;
			}
			queueChanged=false;
		}
		return sumValue;
	}
	
	protected abstract T sum(T left,T right);

	protected abstract T initSum();

	protected abstract void resetSum(T value);
	
	
}
