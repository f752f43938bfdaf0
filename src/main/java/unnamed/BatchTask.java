package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import print.io.ActivitySideMenu;

/**
 * Runs the requests added to it in order on a background thread, including requests that a callback adds while the
 * batch runs; then calls {@link #onSuccess()} on the main thread, or {@link #onFailure()} if a request failed.
 * Nothing is called after {@link #cancel()}.
 */
public abstract class BatchTask {

    private static final Logger logger = new Logger(BatchTask.class);

    private final ActivitySideMenu activity;
    private final List<Callable<?>> requests = new ArrayList<>();
    private volatile boolean cancelled;

    public BatchTask(ActivitySideMenu activity) {
        this.activity = activity;
    }

    public abstract void onSuccess();

    public abstract void onFailure();

    public synchronized void add(Callable<?> request) {
        requests.add(request);
    }

    private synchronized Callable<?> get(int index) {
        return index < requests.size() ? requests.get(index) : null;
    }

    public void execute() {
        PioUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean failed = false;
                try {
                    Callable<?> request;
                    for (int i = 0; !cancelled && (request = get(i)) != null; i++) {
                        request.call();
                    }
                } catch (Exception e) {
                    logger.error("Batch request failed: " + e);
                    failed = true;
                }
                final boolean success = !failed;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        if (success) {
                            onSuccess();
                        } else {
                            onFailure();
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
