package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.IntWritable;

//Uses eval method
//adds int values to each-other
public final class RunningSum extends UDF {

  /**
   * The sum is never reset, so it runs across every row this instance sees.
   */
  private int sum = 0;

  //must be public
  public IntWritable evaluate(IntWritable i) {
  	// A null input throws here; the int sum can overflow and wrap.
  	sum += i.get();
  	return new IntWritable(sum);
  }

}
