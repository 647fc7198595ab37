/*
 * Cancellation flag that a caller sets and HttpReader polls between reads to stop a download.
 */
package com.qualaza.pronosoftconcours.util;

public class Monitor
{
    private boolean cancelled = false;

    public Monitor()
    {

    }

    public void cancel()
    {
        this.cancelled = true;
    }

    public boolean isCancelled()
    {
        return this.cancelled;
    }
}
