/*
 * Receives a pane offset and whether that pane's snapshot is saved.
 */
package com.altero.pugpig.panemanagement;

public interface SnapshotProgressCallback {

    void run(int progress, boolean done);
}
