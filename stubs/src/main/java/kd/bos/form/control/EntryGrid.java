// Stand-in for the host platform's kd.bos.form.control.EntryGrid: the grid of an entry, with its bind listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
    private final List<EntryGridBindDataListener> listeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        listeners.add(listener);
    }

    public void fireBindData(EntryGridBindDataEvent e) {
        for (EntryGridBindDataListener listener : listeners) {
            listener.entryGridBindData(e);
        }
    }
}
