/*
 * Thread that is always marked daemon, so it never keeps the JVM running; it also keeps the
 * Runnable it wraps and takes that Runnable's toString as its name.
 */
package com.zoho.zdfs.util;

public class Daemon extends Thread
{
    Runnable runnable = null;

    public Daemon()
    {
        setDaemon(true);
    }

    public Daemon(Runnable runnable)
    {
        super(runnable);
        setDaemon(true);
        this.runnable = runnable;
        this.setName(runnable.toString());
    }

    public Runnable getRunnable()
    {
        return runnable;
    }
}
