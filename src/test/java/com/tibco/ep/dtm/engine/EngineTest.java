/*
 * Tests how Engine creates, looks up, changes and removes engine records, and how it records an
 * engine's start and stop. Before each test, system properties describing the engine's startup are
 * set and a record for engine "A" is created. After each test, every record is removed. Record
 * access runs inside inTransaction, which makes a transaction active on the test thread. Start and
 * stop are driven through ComponentNotifier's preConfigurationInitialize and
 * preConfigurationTerminate. The AssertionError checks only pass when the JVM runs with assertions
 * enabled.
 */
package com.tibco.ep.dtm.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.ktvmadmin.engine.CachedEngineState;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.State;
import com.tibco.ep.dtm.enginenotifier.EngineNotification;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EngineTest
{
    /**
     * Run a step in a transaction, as the runtime runs the engine code.
     */
    static void inTransaction(Runnable step)
    {
        // The step runs with this transaction active on the calling thread. execute puts back any
        // outer transaction afterwards, so calls to inTransaction may nest.
        new Transaction("test")
        {
            @Override
            protected void run()
            {
                step.run();
            }
        }.execute();
    }

    @BeforeEach
    void install()
    {
        // These properties are global to the JVM and are not cleared after a test. The build type
        // is read when the record is created. The fragment, target, data area and JMX values are
        // expected to be copied in when the engine starts.
        System.setProperty("com.kabira.platform.buildType", "DEVELOPMENT");
        System.setProperty("com.kabira.platform.engine.name", "A");
        System.setProperty("com.kabira.platform.component.target.name", "tgt");
        System.setProperty("com.tibco.ep.dtm.engine.data.area", "/data/A");
        System.setProperty("com.tibco.ep.dtm.fragment.identifier", "frag");
        System.setProperty("com.tibco.ep.dtm.jmx.state", "Started");
        System.setProperty("com.tibco.ep.dtm.jmx.registryhost", "host");
        System.setProperty("com.tibco.ep.dtm.jmx.registryport", "1099");
        inTransaction(() -> Engine.createEngineRecord("A"));
    }

    @AfterEach
    void remove()
    {
        // Managed objects stay in a static list until they are deleted. Without this step, records
        // would leak from one test into the next.
        inTransaction(Engine::removeAllEngines);
    }

    @Test
    void createEngineRecordInstallsAndInitializesFromJvmOptions()
    {
        inTransaction(() ->
        {
            EngineRecord engine = Engine.getEngineRecord("A");
            assertEquals(State.Installed, engine.state);
            assertEquals("DEVELOPMENT", engine.buildType);
            // A new record's jvmOptions is the current JVM's input arguments joined with single
            // spaces.
            assertEquals(String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()),
                         engine.jvmOptions);

            // After jvmOptions is overwritten, getEngineRecord is expected to fill
            // fragmentIdentifier and target from its -D options. fragmentType stays "" because no
            // option supplies it.
            engine.jvmOptions = "-Xmx1g -Dcom.tibco.ep.dtm.fragment.identifier=frag"
                + " -Dcom.kabira.platform.component.target.name=tgt";
            engine = Engine.getEngineRecord("A");
            assertEquals("frag", engine.fragmentIdentifier);
            assertEquals("", engine.fragmentType);
            assertEquals("tgt", engine.target);
        });
    }

    @Test
    void lookUpFindsKnownRecordsOnly()
    {
        inTransaction(() ->
        {
            Engine.createEngineRecord("B");
            // Looking up an unknown name gives null rather than an exception.
            assertNull(Engine.getEngineRecord("unknown"));
            List<String> names = new ArrayList<>();
            Engine.getAllEngineRecords().forEach(r -> names.add(r.name));
            // Records are listed in creation order, A then B, because the extent keeps insertion
            // order.
            assertEquals(List.of("A", "B"), names);
        });
    }

    @Test
    void removeDeletesRecords()
    {
        inTransaction(() ->
        {
            Engine.createEngineRecord("B");
            // Removing A by name leaves B untouched.
            Engine.removeEngineRecord("A");
            assertNull(Engine.getEngineRecord("A"));
            assertEquals("B", Engine.getEngineRecord("B").name);
            Engine.removeAllEngines();
            assertEquals(List.of(), ManagedObject.extent(EngineRecord.class));
        });
    }

    @Test
    void settersUpdateTheRecord()
    {
        inTransaction(() ->
        {
            EngineRecord engine = Engine.getEngineRecord("A");
            // The one-argument setters act on the engine named by com.kabira.platform.engine.name,
            // here "A". The same record object is checked without fetching it again.
            Engine.setEventFlowFragmentURI("ef");
            assertEquals("ef", engine.eventFlowFragmentURI);
            Engine.setEventFlowFragmentURI("A", "ef2");
            assertEquals("ef2", engine.eventFlowFragmentURI);
            Engine.setLiveViewFragmentURIs("ef3", "lv", "lvs");
            assertEquals(List.of("ef3", "lv", "lvs"), List.of(engine.eventFlowFragmentURI,
                engine.liveViewFragmentURI, engine.liveViewFragmentSecureURI));
            Engine.setLiveViewFragmentURIs("A", "ef4", "lv4", "lvs4");
            assertEquals(List.of("ef4", "lv4", "lvs4"), List.of(engine.eventFlowFragmentURI,
                engine.liveViewFragmentURI, engine.liveViewFragmentSecureURI));
            Engine.setClassPath("A", "cp");
            assertEquals("cp", engine.classPath);
            // Inside a transaction, setTarget fails with AssertionError. The call that follows is
            // made outside any transaction and is expected to succeed.
            assertThrows(AssertionError.class, () -> Engine.setTarget("A", "tgt"));
        });
        Engine.setTarget("A", "tgt");
        inTransaction(() -> assertEquals("tgt", Engine.getEngineRecord("A").target));
    }

    @Test
    void startRecordsTheStartupInformation()
    {
        inTransaction(() ->
        {
            // Starting is expected to set A to Started and copy the fragment, target, build type
            // and data area from the properties. It also joins the registry host and port as
            // "host:1099".
            start(new ComponentNotifier());
            EngineRecord engine = Engine.getEngineRecord("A");
            assertEquals(State.Started, engine.state);
            assertEquals(List.of("frag", "tgt", "DEVELOPMENT", "/data/A", "host:1099"),
                List.of(engine.fragmentIdentifier, engine.target, engine.buildType,
                    engine.engineDataArea, engine.jmxServiceAddress));
            // A start timestamp is recorded, while the stop timestamp keeps NO_VALUE.
            assertNotEquals(Engine.NO_VALUE, engine.startTimestamp);
            assertEquals(Engine.NO_VALUE, engine.stopTimestamp);

            Engine.createEngineRecord("B");
            EngineRecord idle = Engine.getEngineRecord("B");
            idle.cachedEngineState = CachedEngineState.Idle;
            idle.target = "kept";
            // For an engine whose cached state is Idle, start is expected to leave the target as
            // it was. So "kept" survives even though the target property says "tgt".
            start(new ComponentNotifier("B"));
            assertEquals("kept", idle.target);
        });
    }

    @Test
    void stopMarksStoppedAndClearsJmxAndASuspendedDebugger()
    {
        inTransaction(() ->
        {
            EngineRecord engine = Engine.getEngineRecord("A");
            engine.state = State.Started;
            engine.jmxServiceAddress = "host:1099";
            Engine.setDebuggerAddress(engine, "-agentlib:jdwp=address=5005");
            // Stopping a Started engine marks it Stopped, stamps the stop time and clears the JMX
            // address, but leaves the debugger enabled.
            new ComponentNotifier().preConfigurationTerminate();
            assertEquals(State.Stopped, engine.state);
            assertNotEquals(Engine.NO_VALUE, engine.stopTimestamp);
            assertEquals("", engine.jmxServiceAddress);
            assertTrue(engine.debuggerEnabled);

            engine.state = State.Suspended;
            // Stopping from Suspended also disables the debugger and clears its address.
            new ComponentNotifier().preConfigurationTerminate();
            assertFalse(engine.debuggerEnabled);
            assertEquals("", engine.debuggerAddress);

            // Stopping an engine with no record is expected to return quietly.
            Engine.stopped("missing");
        });
    }

    @Test
    void setDebuggerAddressTakesTheAddressSuboption()
    {
        inTransaction(() ->
        {
            EngineRecord engine = Engine.getEngineRecord("A");
            // Only the value of the address suboption is kept, so "...,address=5005" gives "5005".
            Engine.setDebuggerAddress(engine, "-agentlib:jdwp=transport=dt_socket,server=y,address=5005");
            assertEquals("5005", engine.debuggerAddress);
            // A jdwp option without an address still enables the debugger, with an empty address.
            Engine.setDebuggerAddress(engine, "-agentlib:jdwp=transport=dt_socket,server=y");
            assertTrue(engine.debuggerEnabled);
            assertEquals("", engine.debuggerAddress);
        });
    }

    @Test
    void deployedToCachedEngineTakesTheTargetAndNotifies()
    {
        inTransaction(() ->
        {
            EngineRecord engine = Engine.getEngineRecord("A");
            engine.cachedEngineState = CachedEngineState.Idle;
            // Deploying to an Idle cached engine copies the target from the property, moves the
            // record to TargetDeployed and queues one started notification for "A".
            Engine.deployedToCachedEngine("A");
            assertEquals(CachedEngineState.TargetDeployed, engine.cachedEngineState);
            assertEquals("tgt", engine.target);
            assertEquals("A", EngineNotification.takeStartedNotification());
            assertNull(EngineNotification.takeStartedNotification());
            // A second deploy, now on a record in TargetDeployed, fails with AssertionError.
            assertThrows(AssertionError.class, () -> Engine.deployedToCachedEngine("A"));
        });
    }

    @Test
    void getJvmOptionsMapsSystemPropertyOptions()
    {
        // Only -D options are mapped, and -Xmx1g is dropped. The name ends at the first '=', so
        // "-Dk=a=b" gives k = "a=b". A repeated name keeps the last value (j = "2"), and an option
        // with no '=' maps to "".
        assertEquals(Map.of("k", "a=b", "j", "2", "e", ""),
            Engine.getJvmOptions("-Dk=a=b -Xmx1g -Dj=1 -Dj=2 -De"));
    }

    /**
     * ComponentException is checked, and the Runnable passed to inTransaction cannot throw it, so
     * it is rethrown unchecked.
     */
    private static void start(ComponentNotifier notifier)
    {
        try
        {
            notifier.preConfigurationInitialize();
        }
        catch (ComponentException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
