/*
 * Registers EXPE_LAGIGNORENULL, which returns the latest non-null value from the rows before the
 * current one in its partition. It uses LagIgnoreNullStrategy driven by GenericUDFAnalyticFuction.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.Description;

@Description(name = "EXPE_LAGIGNORENULL",
        value = "_FUNC_(value_expr, part1, part2, ...) - Returns the previous value of the partition (part1, part2, ...)" +
                " while ignoring null values",
        extended = "UDF EXPE_LAGIGNORENULL assumes that the input rows are already ordered." +
                " It still works if the partition expressions are not in order-by clause, but the result might be wierd.\n\n"
        + "Example:\n   select id, name, gender, points, EXEP_LAGIGNORENULL(points, gender)\n"
        + "   from ( select id, name, gender, points from players order by gender, points ) sp\n"
)


public class GenericUDFLagIgnoreNull extends GenericUDFAnalyticFuction {
 @Override
    protected String getFuncName(){
     return "EXPE_LAGIGNORENULL";
 }

    @Override
    protected Strategy<Object> getStrategy() {
        // Example: points 3, null, 7, 9 in one partition return null, 3, 3, 7.
        return new LagIgnoreNullStrategy();
    }
}
