// Stand-in for the host platform's kd.bos.xdb.hint.HintCondition: the stand-in's database is not
// sharded, so the hint is only carried.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    public HintCondition(String column, FilterType type, Object value) {
    }
}
