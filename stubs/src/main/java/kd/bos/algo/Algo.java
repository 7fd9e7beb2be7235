// Stand-in for the host platform's kd.bos.algo.Algo: the factory of in-memory DataSets.
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
