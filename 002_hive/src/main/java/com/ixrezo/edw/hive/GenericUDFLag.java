/*
 * Registers EXPE_LAG, which returns the value from the previous row of the same partition by
 * running LagStrategy through GenericUDFAnalyticFuction. A partition's first row gets null.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.Description;

@Description(name = "EXPE_LAG",
        value = "_FUNC_(value_expr, part1, part2, ...) - Returns the previous value of the partition (part1, part2, ...)",
        extended = "UDF EXPE_LAG assumes that the input rows are already ordered. It still works if the partition expressions"
                +" are not in order-by clause, but the result might be wierd.\n\n"
        + "Example:\n   select id, name, gender, points, EXEP_LAG(points, gender)\n"
        + "   from ( select id, name, gender, points from players order by gender, points ) sp\n"
)
public class GenericUDFLag extends GenericUDFAnalyticFuction {

    @Override
    protected String getFuncName() {
        return "EXPE_LAG";
    }

    @Override
    protected Strategy<Object> getStrategy() {
        // A new strategy per initialize, so each function instance keeps its own previous value.
        return new LagStrategy();
    }
}
