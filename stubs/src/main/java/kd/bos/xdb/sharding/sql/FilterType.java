// Stand-in for the host platform's kd.bos.xdb.sharding.sql.FilterType.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
