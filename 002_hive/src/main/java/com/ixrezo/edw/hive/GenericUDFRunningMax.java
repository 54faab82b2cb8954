/*
 * Registers EXPE_RUNNING_MAX, an analytic function whose per-row result comes from a
 * RunningMaxStrategy. GenericUDFAnalyticFuction drives it, resetting it on each new partition key
 * and feeding it every later row's value.
 */
package com.ixrezo.edw.hive;

import org.apache.hadoop.hive.ql.exec.Description;

@Description(name = "EXPE_RUNNING_MAX",
        value = "_FUNC_(value_expr, part1, part2, ...) - Returns the running min value of the partition (part1, part2, ...)",
        extended = "UDF EXPE_RUNNING_MAX assumes that the input rows are already ordered. It still works if the partition expressions"
                +" are not in order-by clause, but the result might be wierd.\n\n"
        + "Example:\n   select id, name, gender, points, EXPE_RUNNING_MAX(points, gender)\n"
        + "   from ( select id, name, gender, points from players order by gender, points ) sp\n"
)
public class GenericUDFRunningMax extends GenericUDFAnalyticFuction {

        @Override
        protected Strategy<Object> getStrategy() {
            // Built once per initialize, so its state stays with this function instance.
            return new RunningMaxStrategy();
        }


        @Override
        protected String getFuncName() {
            return "EXPE_RUNNING_MAX";
        }

}
