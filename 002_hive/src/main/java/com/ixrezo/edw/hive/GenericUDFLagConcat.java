/*
 * Registers EXPE_LAGCONCAT, which drives LagConcatStrategy through GenericUDFAnalyticFuction, so
 * each row returns text built from the earlier rows of its partition. A partition's first row gets
 * null.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.Description;

@Description(name = "EXPE_LAGCONCAT",
        value = "_FUNC_(value_expr, part1, part2, ...) - Returns the concatenated value of the partition (part1, part2, ...)" +
                " while ignoring null values",
        extended = "UDF _FUNC_ assumes that the input rows are already ordered." +
                " \n\n"
                + "Example:\n   select id, name, gender, points, _FUNC_(points, gender)\n"
                + "   from ( select id, name, gender, points from players order by gender, points ) sp\n"
)


public class GenericUDFLagConcat extends GenericUDFAnalyticFuction {
 @Override
    protected String getFuncName(){
     return "EXPE_LAGCONCAT";
 }

    @Override
    protected Strategy<Object> getStrategy() {
        // A new strategy per initialize, so the growing text belongs to this instance.
        return new LagConcatStrategy();
    }
}
