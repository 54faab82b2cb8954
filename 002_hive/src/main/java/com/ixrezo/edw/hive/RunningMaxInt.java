/*
 * Returns a running maximum of an int argument that restarts whenever any of six key arguments
 * differs from the previous call, so rows are expected in key order. The previous keys and the
 * maximum persist in fields between calls, and the same IntWritable is updated in place and
 * returned.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;

public final class RunningMaxInt extends UDF {

	private IntWritable max=null;
	private Text cvih = null;
	private Text cvil = null;
	private IntWritable cvn = null;
	private Text csn = null;
	private Text cvmc = null;
	private Text cld = null;

	public IntWritable evaluate(IntWritable i, Text vih, Text vil, IntWritable vn, Text sn, Text vmc, Text ld) {
		
		// A key counts as changed when exactly one side is null or both are non-null and unequal;
		// two nulls match. Example: i=3,5,2 under equal keys return 3,5,5, then i=1 with a new key
		// returns 1.
		if ((vih == null || cvih == null || cvih.compareTo(vih) != 0) && (vih != null || cvih != null)
			|| (vil == null || cvil == null || cvil.compareTo(vil) != 0) && (vil != null || cvil != null)
			|| (vn == null || cvn == null || cvn.compareTo(vn) != 0) && (vn != null || cvn != null)
			|| (sn == null || csn == null || csn.compareTo(sn) != 0) && (sn != null || csn != null)
			|| (vmc == null || cvmc == null  || cvmc.compareTo(vmc) != 0)  && (vmc != null || cvmc != null)
			|| (ld == null || cld == null  || cld.compareTo(ld) != 0)  && (ld != null || cld != null)) {
				cvih = vih == null ? null : new Text(vih.toString());
				cvil = vil == null ? null : new Text(vil.toString());
				cvn = vn == null ? null : new IntWritable(vn.get());
				csn = sn == null ? null : new Text(sn.toString());
				cvmc = vmc == null ? null : new Text(vmc.toString());
				cld = ld == null ? null : new Text(ld.toString());
				if (i != null) {
					if (max != null) {
			    		max.set(i.get());
					}
					else {
						max = new IntWritable(i.get());
					}
				}
				else {
					max = null;
				}
		}
		else if (i != null) {
			if (max == null) {
    			max = new IntWritable(i.get());
			}
			else if ( max.compareTo(i) < 0) {
    			max.set(i.get());
			}
		}
	    return max;
	  }

}
