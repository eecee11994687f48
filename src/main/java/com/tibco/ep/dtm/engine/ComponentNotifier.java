/*
 * Lifecycle hooks that mark this engine's record as started before configuration initializes and
 * as stopped before configuration terminates, using an engine name fixed at construction.
 */
package com.tibco.ep.dtm.engine;

import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;

class ComponentNotifier extends Notifier
{
    @SuppressWarnings("nls")
    public ComponentNotifier()
    {
        // Takes the engine name from the system property, which is null when the property is
        // unset.
        m_engineName = System.getProperty("com.kabira.platform.engine.name");
    }

    @SuppressWarnings("nls")
    ComponentNotifier(String engineName)
    {
        m_engineName = engineName;
    }

    @Override
    protected void preConfigurationInitialize() throws ComponentException
    {
        // Does nothing if no record exists for the name.
        Engine.started(m_engineName);
    }

    @Override
    protected void preConfigurationTerminate()
    {
        Engine.stopped(m_engineName);
    }

    private final String m_engineName;
}
