package com.pelvofen.mailappwearlib;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Data items as a listener service is handed them. Made without a constructor (Unsafe.allocateInstance):
 * a buffer's own rows would be a DataHolder, a class whose R8-built bytecode the JVM's verifier refuses.
 */
class DataChanges extends DataEventBuffer {
    List<DataEvent> events;

    private DataChanges() {
        super(null);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
