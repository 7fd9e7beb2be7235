// Stand-in for the host platform's kd.bos.form.events.BeforeDoOperationEventArgs: an operation about to run (the source).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    public BeforeDoOperationEventArgs(AbstractOperate source) {
        super(source);
    }
}
