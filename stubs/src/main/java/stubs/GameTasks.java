// Part of the game stand-in: the tasks handed to the game thread with execute, run once a tick.
package stubs;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class GameTasks implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Runs the tasks queued so far, on the calling (game) thread.
     */
    public void runTasks() {
        for (int count = tasks.size(); count > 0; count--) {
            tasks.poll().run();
        }
    }
}
