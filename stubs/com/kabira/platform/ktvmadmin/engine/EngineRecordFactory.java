// Stand-in for the hosting runtime: creates and removes engine records.
package com.kabira.platform.ktvmadmin.engine;

import com.kabira.platform.ManagedObject;

import java.lang.management.ManagementFactory;
import java.util.Date;

public class EngineRecordFactory
{
    /**
     * Create the Installed record of an engine, with build type, install time, Java paths and
     * the JVM options of this JVM.
     */
    @SuppressWarnings("nls")
    public void initializeEngineRecord(String name)
    {
        EngineRecord engine = new EngineRecord();
        engine.name = name;
        engine.buildType = System.getProperty("com.kabira.platform.buildType", "");
        engine.installTimestamp = new Date();
        engine.javaHome = System.getProperty("java.home");
        engine.javaLibraryPath = System.getProperty("java.library.path");
        engine.jvmOptions = String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());
    }

    public void removeEngineRecord(String name)
    {
        for (EngineRecord engine : ManagedObject.extent(EngineRecord.class))
        {
            if (engine.name.equals(name))
            {
                ManagedObject.delete(engine);
            }
        }
    }
}
