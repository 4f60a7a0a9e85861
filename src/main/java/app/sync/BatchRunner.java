/*
 * Runs a batch in two hops: start() queues postBatch on the executor, postBatch hands processItems
 * to the dispatcher, and processItems calls handler.a(config, 1) for each config that source.F()
 * returns.
 */
package app.sync;

import java.util.concurrent.Executor;

import s1.p_2;

public class BatchRunner {
    private final Executor executor;
    private final A1.d_2 source;
    private final VersionChecker handler;
    private final B1.b_2 dispatcher;

    /**
     * Package-private, so only code in app.sync can build one.
     */
    BatchRunner(Executor executor, A1.d_2 source, VersionChecker handler, B1.b_2 dispatcher) {
        this.executor = executor;
        this.source = source;
        this.handler = handler;
        this.dispatcher = dispatcher;
    }

    public void start() {
        executor.execute(this::postBatch);
    }

    private void postBatch() {
        dispatcher.d(this::processItems);
    }

    private Object processItems() {
        for (p_2 config : source.F()) {
            handler.a(config, 1);
        }

        return null;
    }
}
