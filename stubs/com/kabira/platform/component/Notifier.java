// Stand-in for the hosting runtime: the base class of the notifiers it loads by name and calls
// as an engine starts and stops.
package com.kabira.platform.component;

public abstract class Notifier
{
    protected void preConfigurationInitialize() throws ComponentException
    {
    }

    protected void preConfigurationTerminate()
    {
    }
}
