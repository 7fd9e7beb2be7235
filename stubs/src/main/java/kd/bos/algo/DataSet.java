// Stand-in for the host platform's kd.bos.algo.DataSet: in-memory rows that can be iterated more than once.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    JoinDataSet leftJoin(DataSet right);

    GroupbyDataSet groupBy(String[] keys);

    /** Entries may end with " desc"; nulls come first in ascending order. */
    DataSet orderBy(String[] fields);

    @Override
    void close();
}
