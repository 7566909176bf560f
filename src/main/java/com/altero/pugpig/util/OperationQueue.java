/*
 * Runs queued Runnables one at a time, in the order they were added, each on a background
 * AsyncTask. Only the head of the queue runs; when its task completes, onPostExecute calls
 * finishedOperation on the UI thread, which removes that operation and launches the new head.
 * operations and operationNames are parallel lists, and each change to them is wrapped in
 * willChange/didChangeValueForKey("operationCount") so that observers registered through
 * ObservationManager are told the count changed.
 */
package com.altero.pugpig.util;

import android.os.AsyncTask;

import java.util.ArrayList;

public class OperationQueue implements Observable {

    /**
     * Handles observer registration and change notifications on behalf of this queue.
     */
    private ObservationManager om = new ObservationManager(this);
    private ArrayList<Runnable> operations = new ArrayList<Runnable>();
    /**
     * Index i names operations[i]; finishedOperation removes from both lists by the same index, so
     * the two lists must stay the same length.
     */
    public ArrayList<String> operationNames = new ArrayList<String>();

    private static class Task extends AsyncTask<Runnable, Object, Runnable> {

        private OperationQueue queue;

        public Task(OperationQueue queue, Runnable op) {
            this.queue = queue;
            // Constructing a Task starts it immediately, so callers don't keep the reference; op
            // arrives as params[0].
            this.execute(op, null);
        }

        @Override
        protected Runnable doInBackground(Runnable... params) {
            Runnable op = params[0];
            op.run();
            return op;
        }
        @Override
        protected void onPostExecute(Runnable op) {
            queue.finishedOperation(op);
        }
    }

    private void finishedOperation(Runnable op) {
        boolean found = false;
        for (int i=0; i<operations.size(); i++) {
            // Compares by identity; if the same Runnable is queued twice, the first occurrence,
            // which is the head, is removed.
            if (operations.get(i) == op) {
                willChangeValueForKey("operationCount");
                operationNames.remove(i);
                operations.remove(i);
                didChangeValueForKey("operationCount");
                found = true;
                break;
            }
        }

        // Starts the next head operation only when the finished one was still queued; after a
        // cancel, any new head was already launched by addNamedOperation.
        if (found && operations.size() > 0) {
            Task t = new Task(this, operations.get(0));
        }
    }

    public void addNamedOperation(String opName, Runnable op) {

        willChangeValueForKey("operationCount");
        operationNames.add(opName);
        operations.add(op);
        didChangeValueForKey("operationCount");

        // Starts work only when the queue was empty before this add; otherwise the operation waits
        // for finishedOperation to reach it.
        if (operations.size() == 1) {
            Task t = new Task(this, operations.get(0));
        }
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object userData) {
        om.addObserver(observer, keyPath, options, userData);
    }

    public void addOperation(Runnable op) {
        // Uses an empty name so that operationNames stays parallel to operations.
        addNamedOperation("", op);
    }

    /**
     * Drops pending operations but doesn't interrupt a running task; when that task finishes, its
     * operation is no longer found.
     */
    public void cancelAllOperations() {
        willChangeValueForKey("operationCount");
        operationNames.clear();
        operations.clear();
        didChangeValueForKey("operationCount");
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }

    public int operationCount() {
        return operations.size();
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        om.removeObserver(observer, keyPath);
    }

    /**
     * Has no effect: at most one operation runs at a time.
     */
    public void setMaxConcurrentOperationCount(int count) {}

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

}
