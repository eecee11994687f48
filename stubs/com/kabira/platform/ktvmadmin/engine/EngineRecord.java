// Stand-in for the hosting runtime: the managed record of one engine of the node.
package com.kabira.platform.ktvmadmin.engine;

import com.kabira.platform.ManagedObject;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Strings are "" and timestamps the epoch until set.
 */
public class EngineRecord extends ManagedObject
{
    public String name = ""; //$NON-NLS-1$
    public State state = State.Installed;
    public CachedEngineState cachedEngineState = CachedEngineState.NotCached;
    public String suspendType = ""; //$NON-NLS-1$
    public String buildType = ""; //$NON-NLS-1$
    public String target = ""; //$NON-NLS-1$
    public String targetParameters = ""; //$NON-NLS-1$
    public String fragmentType = ""; //$NON-NLS-1$
    public String fragmentIdentifier = ""; //$NON-NLS-1$
    public String fragmentVersion = ""; //$NON-NLS-1$
    public String engineDataArea = ""; //$NON-NLS-1$
    public String eventFlowFragmentURI = ""; //$NON-NLS-1$
    public String liveViewFragmentURI = ""; //$NON-NLS-1$
    public String liveViewFragmentSecureURI = ""; //$NON-NLS-1$
    public String shutdownTimeoutSeconds = ""; //$NON-NLS-1$
    public String javaHome = ""; //$NON-NLS-1$
    public String javaLibraryPath = ""; //$NON-NLS-1$
    public String classPath = ""; //$NON-NLS-1$
    public String jvmOptions = ""; //$NON-NLS-1$
    public boolean debuggerEnabled;
    public String debuggerAddress = ""; //$NON-NLS-1$
    public String jmxServiceState = ""; //$NON-NLS-1$
    public String jmxServiceAddress = ""; //$NON-NLS-1$
    public String jmxServiceURL = ""; //$NON-NLS-1$
    public Date installTimestamp = new Date(0);
    public Date startTimestamp = new Date(0);
    public Date stopTimestamp = new Date(0);

    /**
     * Every field as a "name = value" line.
     */
    public String printRecord()
    {
        StringBuilder text = new StringBuilder();
        try
        {
            for (Field field : EngineRecord.class.getFields())
            {
                text.append(field.getName()).append(" = ").append(field.get(this)).append('\n'); //$NON-NLS-1$
            }
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
        return text.toString();
    }
}
