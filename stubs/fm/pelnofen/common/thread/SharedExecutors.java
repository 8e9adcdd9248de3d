package fm.pelnofen.common.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for the audio SDK's common library (not served by any registry): its shared pools.
 */
public final class SharedExecutors {
    public static final Executor COMPUTATION_EXECUTOR =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private SharedExecutors() {
    }
}
