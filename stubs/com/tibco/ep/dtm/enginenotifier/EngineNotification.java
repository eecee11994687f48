// Stand-in for the runtime's notification service: started notifications are queued in memory.
package com.tibco.ep.dtm.enginenotifier;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EngineNotification
{
    public static void queueStartedNotification(String engineName)
    {
        s_started.add(engineName);
    }

    /**
     * The name of the engine of the oldest queued started notification, or null when none is.
     */
    public static String takeStartedNotification()
    {
        return s_started.poll();
    }

    private static final Queue<String> s_started = new ConcurrentLinkedQueue<>();
}
