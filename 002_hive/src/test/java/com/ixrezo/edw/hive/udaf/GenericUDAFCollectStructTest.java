/*
 * Checks exp_collect_struct by obtaining evaluators from GenericUDAFCollectStruct's resolver and
 * driving them as Hive does. On the map side, PARTIAL1 iterate calls are followed by
 * terminatePartial; on the reduce side, a FINAL evaluator merges those results and calls
 * terminate. COMPLETE does both in one evaluator. Struct values are Java lists read through
 * STRUCT, optionally followed by a boolean condition.
 */
package com.ixrezo.edw.hive.udaf;

import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaBooleanObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaIntObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaStringObjectInspector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.AggregationBuffer;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.Mode;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.junit.Test;

/** exp_collect_struct through its resolver and evaluator, in the modes Hive uses. */
public class GenericUDAFCollectStructTest {

	/**
	 * A struct of an int id and a string name, whose values are Java lists.
	 */
	private static final StructObjectInspector STRUCT = ObjectInspectorFactory.getStandardStructObjectInspector(
			Arrays.asList("id", "name"), Arrays.<ObjectInspector>asList(javaIntObjectInspector, javaStringObjectInspector));
	/**
	 * The TypeInfo is derived from the same inspector, so the resolver sees exactly the struct the
	 * rows carry.
	 */
	private static final TypeInfo STRUCT_TYPE = TypeInfoUtils.getTypeInfoFromObjectInspector(STRUCT);

	private static GenericUDAFEvaluator evaluator(TypeInfo... types) throws Exception {
		return new GenericUDAFCollectStruct().getEvaluator(types);
	}

	@Test
	public void collectsTheStructsThatMeetTheConditionAcrossPartialAggregations() throws Exception {
		GenericUDAFEvaluator map = evaluator(STRUCT_TYPE, TypeInfoFactory.booleanTypeInfo);
		// The inspector returned by PARTIAL1 describes the partial result, and it is the only
		// argument the FINAL evaluator is initialized with.
		ObjectInspector partialOI = map.init(Mode.PARTIAL1, new ObjectInspector[] { STRUCT, javaBooleanObjectInspector });
		AggregationBuffer first = map.getNewAggregationBuffer();
		// Only the first row is collected from this buffer: a false or null condition skips a row,
		// and so does a null struct even when its condition is true.
		map.iterate(first, new Object[] { Arrays.asList(1, "a"), true });
		map.iterate(first, new Object[] { Arrays.asList(2, "b"), false });
		map.iterate(first, new Object[] { Arrays.asList(3, "c"), null });
		map.iterate(first, new Object[] { null, true });
		// A second buffer, standing for another map task's partial aggregation.
		AggregationBuffer second = map.getNewAggregationBuffer();
		map.iterate(second, new Object[] { Arrays.asList(4, "d"), true });

		GenericUDAFEvaluator reduce = evaluator(STRUCT_TYPE, TypeInfoFactory.booleanTypeInfo);
		reduce.init(Mode.FINAL, new ObjectInspector[] { partialOI });
		AggregationBuffer all = reduce.getNewAggregationBuffer();
		reduce.merge(all, map.terminatePartial(first));
		reduce.merge(all, map.terminatePartial(second));
		// Merged results keep merge order: the struct from the first buffer, then the one from the
		// second.
		assertEquals("[[1, a], [4, d]]", reduce.terminate(all).toString());
	}

	@Test
	public void collectsEveryStructWithoutCondition() throws Exception {
		// A single struct argument means no condition, so every row counts.
		GenericUDAFEvaluator complete = evaluator(STRUCT_TYPE);
		complete.init(Mode.COMPLETE, new ObjectInspector[] { STRUCT });
		AggregationBuffer buffer = complete.getNewAggregationBuffer();
		complete.iterate(buffer, new Object[] { Arrays.asList(1, "a") });
		complete.iterate(buffer, new Object[] { Arrays.asList(1, "a") });
		// Duplicate structs are both kept, so the result is a list rather than a set.
		assertEquals("[[1, a], [1, a]]", complete.terminate(buffer).toString());
	}

	@Test
	public void resolverRejectsOtherArguments() throws Exception {
		// No arguments, a non-struct, an int condition, a struct as the condition, and an extra
		// third argument are each rejected with UDFArgumentTypeException by the resolver.
		TypeInfo[][] wrong = { {}, { TypeInfoFactory.stringTypeInfo }, { STRUCT_TYPE, TypeInfoFactory.intTypeInfo },
				{ STRUCT_TYPE, STRUCT_TYPE }, { STRUCT_TYPE, TypeInfoFactory.booleanTypeInfo, TypeInfoFactory.booleanTypeInfo } };
		for (TypeInfo[] types : wrong) {
			try {
				evaluator(types);
				fail(Arrays.toString(types));
			} catch (UDFArgumentTypeException expected) {
			}
		}
	}
}
