package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.util.Output;

/**
 * Runs a rediscovery in "lite" mode (new directories are inventoried) at start and then once an
 * hour, and records when the last one started. stopPeriodicChecker ends the thread
 * soon, stopping a rediscovery that is still running.
 */
public class PeriodicChecker extends Thread {

    /**
     * Milliseconds between the start of two rediscoveries.
     */
    private static final long REDISCOVERY_INTERVAL = 60L * 60L * 1000L;

    /**
     * Milliseconds a stopped rediscovery is given to end before this thread returns anyway.
     */
    private static final long STOP_WAIT = 10000L;

    private volatile boolean stopThread = false;

    private volatile Date lastRediscoveryRun = null;

    private volatile RediscoveryThread rediscovery = null;

    private final Object lock = new Object();

    public void run() {
        setName("PeriodicChecker");
        Output.printTrace("PeriodicChecker started", 3);

        long wakeUp = System.currentTimeMillis();
        while (!stopThread) {
            try {
                synchronized (lock) {
                    long left;
                    while (!stopThread && (left = wakeUp - System.currentTimeMillis()) > 0) {
                        lock.wait(left);
                    }
                }
                if (stopThread) {
                    break;
                }

                wakeUp = System.currentTimeMillis() + REDISCOVERY_INTERVAL;
                lastRediscoveryRun = new Date();
                Output.printTrace("PeriodicChecker : starting rediscovery at " + lastRediscoveryRun, 3);
                RediscoveryThread current = new RediscoveryThread("lite");
                current.setName("RediscoveryThread");
                rediscovery = current;
                current.start();
                while (current.isAlive() && !stopThread) {
                    current.join(1000);
                }
                if (stopThread) {
                    break;
                }
                rediscovery = null;
                Output.printTrace("PeriodicChecker : rediscovery completed", 3);
            } catch (InterruptedException e) {
                Output.printTrace("PeriodicChecker : caught interrupt signal", 3);
                stopThread = true;
            }
        }

        RediscoveryThread current = rediscovery;
        if (current != null && current.isAlive()) {
            current.stopRediscovery();
            // Ends its wait for an inventory it started; the inventory thread itself goes on.
            current.interrupt();
            try {
                current.join(STOP_WAIT);
            } catch (InterruptedException e) {
                Output.printTrace("PeriodicChecker : interrupted while waiting for rediscovery to stop", 3);
            }
        }
        Output.printTrace("PeriodicChecker stopped", 3);
    }

    /**
     * Asks the thread to end; it stops a running rediscovery and returns soon.
     */
    public void stopPeriodicChecker() {
        stopThread = true;
        RediscoveryThread current = rediscovery;
        if (current != null) {
            current.stopRediscovery();
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Start time of the last rediscovery, null before the first one.
     */
    public Date getLastRediscoveryRun() {
        return lastRediscoveryRun;
    }
}
