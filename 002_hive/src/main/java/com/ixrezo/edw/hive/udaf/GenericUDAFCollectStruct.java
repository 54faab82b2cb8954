/*
 * Hive aggregate that gathers struct values into an array, keeping a row only when the optional
 * boolean second argument is true. getEvaluator checks for one or two arguments, a struct first
 * and a boolean second, and returns the evaluator. The evaluator's init picks inspectors by mode;
 * iterate copies each kept struct into a per-group list buffer; terminatePartial and terminate
 * return a fresh copy of that list; merge appends every element of a partial list with no
 * condition test, since the condition was applied where the partial was built.
 */
package com.ixrezo.edw.hive.udaf;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StandardListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/*
*
* Use it like: exp_collect_struct(STRUCT<...> obj,Boolean notEmpty);
*
*/
@Description(name = "exp_collect_struct",
value = "_FUNC_(<struct> obj, Boolean condition:optional) - Returns an array of structures with elements that don't fits condition eliminated")
public class GenericUDAFCollectStruct extends AbstractGenericUDAFResolver {

  static final Log LOG = LogFactory.getLog(GenericUDAFCollectStruct.class.getName());


  @Override
  public GenericUDAFEvaluator getEvaluator(TypeInfo[] parameters)
      throws SemanticException {
    // The error is reported against the last argument's index.
    if(parameters.length != 1 && parameters.length!=2) {
      throw new UDFArgumentTypeException(parameters.length - 1,
				       "One or two arguments is expected.");
    }

	if(parameters[0].getCategory() != ObjectInspector.Category.STRUCT) {
		throw new UDFArgumentTypeException(0,
				"Only STRUCTURE type arguments are accepted but "
				+ parameters[0].getTypeName() + " was passed as parameter 1.");
	}
	// Without a second argument every non-null struct is kept.
	if(parameters.length==2) {
		if(parameters[1].getCategory() != ObjectInspector.Category.PRIMITIVE) {
			throw new UDFArgumentTypeException(0,
					"Only boolean type arguments are accepted but nonprimitive "
					+ parameters[1].getTypeName() + " was passed as parameter 2.");
		}
		if(((PrimitiveTypeInfo)parameters[1]).getPrimitiveCategory() 
			!= PrimitiveObjectInspector.PrimitiveCategory.BOOLEAN) {
			throw new UDFArgumentTypeException(0,
					"Only boolean type arguments are accepted but "
					+ parameters[1].getTypeName() + " was passed as parameter 2.");
		}
	}


    return new GenericUDAFStructListEvaluator();
  }

  /*
  * Entity implementation
  */
  public static class GenericUDAFStructListEvaluator extends GenericUDAFEvaluator {

    // Input inspectors
    private StructObjectInspector inputStructOI;
    /**
     * Set only when a condition argument is present; iterate reads it only in that case.
     */
    private PrimitiveObjectInspector inputConditionOI;

    // For PARTIAL2 and FINAL
	  private StandardListObjectInspector internalMergeOI;
    /**
     * Output inspector for the merge path, a standard copy of the incoming list inspector.
     */
    private StandardListObjectInspector loi;

    @Override
    public ObjectInspector init(Mode m, ObjectInspector[] parameters)
        throws HiveException {
      super.init(m, parameters);

      // init output object inspectors
      // The output of a partial aggregation is a list
      if (m == Mode.PARTIAL1) {
        // PARTIAL1 receives raw rows, so the struct and condition inspectors come straight from
        // the arguments and the output is a list of standard structs.
        inputStructOI = (StructObjectInspector) parameters[0];
        if(parameters.length==2) {
	        inputConditionOI = (PrimitiveObjectInspector) parameters[1];
        }
        return ObjectInspectorFactory.getStandardListObjectInspector(
        	ObjectInspectorUtils.getStandardObjectInspector(inputStructOI));
      } else {
        // Input that is not a standard list is treated as raw rows in standard form; the returned
        // list then matches the structs iterate stores.
        if (!(parameters[0] instanceof StandardListObjectInspector)) {
          inputStructOI = (StructObjectInspector)  ObjectInspectorUtils
              .getStandardObjectInspector(parameters[0]);
          if(parameters.length==2) {
	          inputConditionOI = (PrimitiveObjectInspector) ObjectInspectorUtils
	              .getStandardObjectInspector(parameters[1]);
          }
          return ObjectInspectorFactory.getStandardListObjectInspector(inputStructOI);
        } else {
          // Here the input is a partial list: its element inspector becomes the struct inspector,
          // and merge reads lists through internalMergeOI.
          internalMergeOI = (StandardListObjectInspector) parameters[0];
          inputStructOI = (StructObjectInspector)internalMergeOI.getListElementObjectInspector();
          if(parameters.length==2) {
	          inputConditionOI = (PrimitiveObjectInspector) ObjectInspectorUtils
	          	.getStandardObjectInspector(parameters[1]);
	      }
          loi = (StandardListObjectInspector)
          	 ObjectInspectorUtils.getStandardObjectInspector(internalMergeOI);
          return loi;
        }
      }
    }

    /**
     * Holds the list for one group; reset swaps in a new empty list instead of clearing the old
     * one.
     */
    static class StructArrayAggregationBuffer implements AggregationBuffer {
      private List<Object> container;
    	List<Object> getContainer() {
    		return container;
    	}

    }
    
    @Override
    public void reset(AggregationBuffer agg) throws HiveException {
      ((StructArrayAggregationBuffer) agg).container = new ArrayList<Object>();
    }

    @Override
    public AggregationBuffer getNewAggregationBuffer() throws HiveException {
      StructArrayAggregationBuffer ret = new StructArrayAggregationBuffer();
      // A new buffer starts from reset, so its list is never null.
      reset(ret);
      return ret;
    }

    @Override
    public void iterate(AggregationBuffer agg, Object[] parameters)
        throws HiveException {
      // Checked only when assertions are enabled.
      assert (parameters.length == 1 || parameters.length ==2);
      Object p = parameters[0];
      boolean condition=true;
	  if(parameters.length==2) {
	      // A null or false condition drops the row. Example: (s1,true), (s2,null), (s3,false)
	      // collect to [s1].
	      condition	= parameters[1] != null && PrimitiveObjectInspectorUtils.getBoolean(parameters[1], inputConditionOI);
	  }

      if (null != p) { 
        StructArrayAggregationBuffer myagg = (StructArrayAggregationBuffer) agg;
        // The struct is copied to a standard object so the buffer keeps no reference to the input
        // row's object.
        Object pCopy = ObjectInspectorUtils.copyToStandardObject(p, this.inputStructOI);
        putIntoArray(pCopy,condition,myagg);
     }
    }

    @Override
    public Object terminatePartial(AggregationBuffer agg) throws HiveException {
      StructArrayAggregationBuffer myagg = (StructArrayAggregationBuffer) agg;
      // A new list is returned so later changes to the buffer do not alter what was handed out.
      ArrayList<Object> ret = new ArrayList<Object>(myagg.container.size());
      ret.addAll(myagg.container);
      return ret;
    }

    @Override
    public void merge(AggregationBuffer agg, Object partial)
        throws HiveException {
      StructArrayAggregationBuffer myagg = (StructArrayAggregationBuffer) agg;
      ArrayList<Object> partialResult = 
      		(ArrayList<Object>) this.internalMergeOI.getList(partial);
      // Partial elements are re-copied into standard form and added with the condition forced to
      // true.
      for(Object i : partialResult) {
        Object pCopy = ObjectInspectorUtils.copyToStandardObject(i, this.inputStructOI);
        putIntoArray(pCopy,myagg);
      }
    }

    @Override
    public Object terminate(AggregationBuffer agg) throws HiveException {
      StructArrayAggregationBuffer myagg = (StructArrayAggregationBuffer) agg;
      ArrayList<Object> ret = new ArrayList<Object>(myagg.container.size());
      ret.addAll(myagg.container);
      return ret;
    }

    /**
     * Merge-path overload: condition is fixed to true.
     */
    void putIntoArray(Object p, StructArrayAggregationBuffer myagg) {
    	putIntoArray(p,true,myagg);
    }

    void putIntoArray(Object p, boolean condition, StructArrayAggregationBuffer myagg) {
    	// Null elements are never stored, which also filters nulls arriving through merge.
    	if(condition&&null!=p) {
	        myagg.container.add(p);
	    }
    }
  }

}
