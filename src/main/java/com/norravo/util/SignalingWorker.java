/*
 * One daemon thread takes Runnables from an unbounded blocking queue and runs them in FIFO order,
 * so posting from any thread never blocks. The volatile running flag is shared by both sides and
 * gates both queuing and running, so tasks posted before startWorker are dropped.
 */
package com.norravo.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the signaling client's connection attempts and listener callbacks one after another, in the
 * order they were posted. stopWorker drops what is still queued; an interrupt then ends the thread.
 */
public class SignalingWorker extends Thread {

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    private volatile boolean running = false;

    public SignalingWorker() {
        super("SignalingWorker");
        setDaemon(true);
    }

    public void startWorker() {
        running = true;
        start();
    }

    public void stopWorker() {
        running = false;
    }

    public void post(Runnable task) {
        if (running) {
            tasks.offer(task);
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                Runnable task = tasks.take();
                // Checked again after take, so a task queued before stopWorker but taken after it
                // is skipped.
                if (running) {
                    task.run();
                }
            } catch (InterruptedException e) {
                // stopWorker has cleared running, so the loop ends
            }
        }
    }
}
