// Stand-in for the hosting runtime: installs the engine named by com.kabira.platform.engine.name,
// then starts and stops it through the notifier whose class name is the argument.
package com.kabira.platform.component;

import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.engine.Engine;

import java.lang.reflect.Constructor;

public class ComponentHost
{
    public static void main(final String[] args)
    {
        final String name = System.getProperty("com.kabira.platform.engine.name"); //$NON-NLS-1$
        new Transaction("ComponentHost") //$NON-NLS-1$
        {
            @Override
            protected void run() throws Rollback
            {
                Engine.createEngineRecord(name);
                System.out.println(Engine.getEngineRecord(name).printRecord());
                try
                {
                    Constructor<?> constructor = Class.forName(args[0]).getDeclaredConstructor();
                    constructor.setAccessible(true);
                    Notifier notifier = (Notifier) constructor.newInstance();
                    notifier.preConfigurationInitialize();
                    System.out.println(Engine.getEngineRecord(name).printRecord());
                    notifier.preConfigurationTerminate();
                    System.out.println(Engine.getEngineRecord(name).printRecord());
                }
                catch (ReflectiveOperationException | ComponentException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
        }.execute();
    }
}
