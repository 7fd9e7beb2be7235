// Stand-in for the host platform's kd.bos.form.control.FilterGrid: filter columns of an entity and
// the condition the user built.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;
    private final FilterGridState state = new FilterGridState();

    public FilterGrid(String key) {
        super(key);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
