package com.tibco.ep.dtm.engine;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.ktvmadmin.engine.CachedEngineState;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.EngineRecordFactory;
import com.kabira.platform.ktvmadmin.engine.State;
import com.tibco.ep.dtm.enginenotifier.EngineNotification;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Perform initialization and maintenance on EngineRecord instances. Records
 * are updated when the engine is created, started and stopped, and give
 * access to the engine properties.
 */

public class Engine
{
    /**
     * The epoch date marks a timestamp as not set. initializeEngineRecord asserts that start and
     * stop still equal it and that install does not.
     */
    public static final Date NO_VALUE = new Date(0);

    public static void createEngineRecord(String name)
    {
        EngineRecordFactory factory = new EngineRecordFactory();
        // The factory must leave the record Installed with build type, install time and Java paths
        // set, or the assertions in initializeEngineRecord fail. The lookup below already runs
        // checkIfInitialized, so initialization may run twice.
        factory.initializeEngineRecord(name);
        EngineRecord engine = Engine.getEngineRecord(name);
        initializeEngineRecord(engine);
        return;
    }

    public static void removeAllEngines()
    {
        for (EngineRecord r : getAllEngineRecords())
        {
            removeEngineRecord(r.name);
        }
    }

    public static void removeEngineRecord(String name)
    {
        EngineRecordFactory factory = new EngineRecordFactory();
        factory.removeEngineRecord(name);
    }

    public static EngineRecord getEngineRecord(String name)
    {
        KeyManager<EngineRecord> km = new KeyManager<>();
        KeyQuery<EngineRecord> kq =
                km.createKeyQuery(EngineRecord.class, "ByName"); //$NON-NLS-1$
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", name); //$NON-NLS-1$
        kq.defineQuery(fields);
        // The record is read without a lock, and stopped takes a write lock before it updates
        // anything. started and stopped treat a null result as a missing record.
        EngineRecord engine = kq.getSingleResult(LockMode.NOLOCK);
        checkIfInitialized(engine);
        return engine;
    }

    public static Iterable<EngineRecord> getAllEngineRecords()
    {
        // Every record is initialized first, then a fresh extent is returned so callers iterate
        // over the updated records.
        for (EngineRecord r : ManagedObject.extent(EngineRecord.class))
        {
            checkIfInitialized(r);
        }
        return ManagedObject.extent(EngineRecord.class);
    }

    public static void setEventFlowFragmentURI(String uri)
    {
        @SuppressWarnings("nls")
        String name = System.getProperty("com.kabira.platform.engine.name");
        Engine.setEventFlowFragmentURI(name, uri);
    }

    public static void setEventFlowFragmentURI(String engineName, String uri)
    {
        EngineRecord engine = getEngineRecord(engineName);
        engine.eventFlowFragmentURI = uri;
    }

    public static void setLiveViewFragmentURIs(String eventFlowURI,
                                               String liveViewURI,
                                               String liveViewSecureURI)
    {
        @SuppressWarnings("nls")
        String name = System.getProperty("com.kabira.platform.engine.name");
        Engine.setLiveViewFragmentURIs(name, eventFlowURI, liveViewURI, liveViewSecureURI);
    }

    public static void setLiveViewFragmentURIs(String engineName,
                                               String eventFlowURI,
                                               String liveViewURI,
                                               String liveViewSecureURI)
    {
        EngineRecord engine = getEngineRecord(engineName);
        // This also overwrites any event flow URI set earlier through setEventFlowFragmentURI.
        engine.eventFlowFragmentURI = eventFlowURI;
        engine.liveViewFragmentURI = liveViewURI;
        engine.liveViewFragmentSecureURI = liveViewSecureURI;
    }

    public static void setTarget(final String engineName, final String value)
    {
        // Unlike the other setters, this one opens its own transaction, so it must be called with
        // no transaction active.
        assert !Transaction.isActive() : Transaction.getIdentifier();
        new Transaction("Engine.setTarget") //$NON-NLS-1$
        {
            @Override
            protected void run() throws Rollback 
            {
                EngineRecord engine = getEngineRecord( engineName );
                assert engine != null : engineName;
                engine.target = value;
            }
        }.execute();
    }

    public static void setClassPath(String engineName, String classPath)
    {
        EngineRecord engine = getEngineRecord(engineName);
        engine.classPath = classPath;
    }

    /**
     * Record the startup information from the system properties in the
     * engine record. Called from the component notifier and when a
     * target is deployed to a cached engine.
     */
    @SuppressWarnings("nls")
    static void started(String name)
    {
        /*
         * The engine record may no longer exist; nothing is recorded then.
         */
        EngineRecord engine = Engine.getEngineRecord(name);
        if (engine == null)
            return;

        /*
         * Fragment and target information is only taken from the system
         * properties when the engine is not an idle cached engine.
         */
        if (engine.cachedEngineState != CachedEngineState.Idle)
        {
            // Idle cached engines keep their recorded fragment and target. deployedToCachedEngine
            // moves the state to TargetDeployed first, so these are read on deployment.
            engine.fragmentType = System.getProperty("com.tibco.ep.dtm.fragment.type");
            engine.target       = System.getProperty("com.kabira.platform.component.target.name");
            engine.targetParameters = System.getProperty("com.kabira.platform.component.target.parameters");
        }
        engine.state = State.Started;

        engine.buildType              = System.getProperty("com.kabira.platform.buildType");
        engine.engineDataArea         = System.getProperty("com.tibco.ep.dtm.engine.data.area");
        engine.fragmentIdentifier     = System.getProperty("com.tibco.ep.dtm.fragment.identifier");
        engine.fragmentVersion        = System.getProperty("com.tibco.ep.dtm.fragment.version");

        Engine.setJMXInformation(engine); 

        engine.startTimestamp         = new Date();
        // Clears the previous run's stop time so a started engine shows none.
        engine.stopTimestamp          = NO_VALUE;
        engine.shutdownTimeoutSeconds = System.getProperty("com.tibco.ep.dtm.engine.shutdowntimeoutseconds");
        engine.javaHome               = System.getProperty(JAVA_HOME_PROPERTY);
        engine.javaLibraryPath        = System.getProperty(JAVA_LIBRARY_PATH_PROPERTY);
        updateDebuggerStatus(engine);
        
        engine.classPath              = System.getProperty(CLASSPATH_PROPERTY);
        setVMOptions(engine);
    }

    /**
     * Called when a target is deployed to an idle cached engine. Marks the
     * cached engine as deployed, records its startup information and
     * queues a started engine notification.
     */
    @SuppressWarnings("nls")
    public static void deployedToCachedEngine(String name)
    {
        EngineRecord engine = Engine.getEngineRecord(name);
        assert engine.cachedEngineState == CachedEngineState.Idle : engine.cachedEngineState.toString();
        // The state is changed before started() so that fragment and target are taken from the
        // properties instead of being skipped as for an idle engine.
        engine.cachedEngineState = CachedEngineState.TargetDeployed;

        /*
         *  Set up the startup information before sending the notification
         */
        Engine.started(name);
        
        // The notification is queued last so it follows a record that already holds the startup
        // information.
        EngineNotification.queueStartedNotification(name);
    }

    public static void stopped(String name)
    {
        EngineRecord engine = getEngineRecord(name);
        if (engine == null)
            return;
        // The lookup reads without a lock, so the record is locked before any field changes.
        Transaction.writeLockObject(engine);

        /* A suspended engine no longer has a debugger attached */
        if (engine.state == State.Suspended)
        {
            // An engine stopped from any other state keeps its debugger fields as they were.
            engine.debuggerEnabled = false;
            engine.debuggerAddress = ""; //$NON-NLS-1$
        }
        engine.state = State.Stopped;
        engine.suspendType = ""; //$NON-NLS-1$

        engine.stopTimestamp = new Date();

        // JMX fields stay empty while stopped. setJMXInformation fills them on the next start,
        // except the address when host or port is missing.
        engine.jmxServiceState = ""; //$NON-NLS-1$
        engine.jmxServiceAddress = ""; //$NON-NLS-1$
        engine.jmxServiceURL = ""; //$NON-NLS-1$

    }

    /**
     * Re-initialize an installed engine record whose startup information
     * has not been set yet (empty fragment identifier).
     */
    private static void checkIfInitialized(EngineRecord engine)
    {
        if (engine == null)
            return;

        /* Only installed engines need initializing */
        if (engine.state != State.Installed)
            return;

        /* Already initialized */
        assert engine.fragmentIdentifier != null : engine.printRecord();
        // An empty identifier means startup information was never taken from the JVM options. When
        // jvmOptions is empty it stays empty, so every lookup repeats this check.
        if (!engine.fragmentIdentifier.equals("")) //$NON-NLS-1$
            return;

        initializeEngineRecord(engine);
    }

    @SuppressWarnings("nls")
    private static void setJMXInformation(EngineRecord engine)
    {
        /* 
         * JMX state, address and URL are taken from the system properties;
         * the address is only set when both host and port are present.
         */
        engine.jmxServiceState = System.getProperty("com.tibco.ep.dtm.jmx.state");
        assert engine.jmxServiceState != null;
        
        String jmxPort             = System.getProperty("com.tibco.ep.dtm.jmx.registryport"); //$NON-NLS-1$
        String jmxHost             = System.getProperty("com.tibco.ep.dtm.jmx.registryhost"); //$NON-NLS-1$
        // Without both values the address is left as it was, which is empty after stopped. Host
        // "host" and port "1099" give "host:1099".
        if (jmxHost != null && jmxPort != null)
        {
            engine.jmxServiceAddress = jmxHost + ":" + jmxPort; //$NON-NLS-1$
        }
        engine.jmxServiceURL       = System.getProperty("com.tibco.ep.dtm.jmx.registryurl"); //$NON-NLS-1$
    }

    /**
     * set startup information for a JVM-based container
     */
    private static void setVMOptions(EngineRecord engine)
    {
        /* aggregate the Java options the running JVM was started with */
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        List<String> vmArguments = runtimeMXBean.getInputArguments();
        // Options are joined with single spaces, e.g. [-Xmx1g, -Dk=v] gives "-Xmx1g -Dk=v".
        // parseOptions splits this form back into single options.
        engine.jvmOptions = String.join(" ", vmArguments);
    }

    private static void updateDebuggerStatus(EngineRecord engine)
    {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        List<String> vmArguments = runtimeMXBean.getInputArguments();

        // Reset first so an engine started without an agent option reports no debugger. When
        // several -agentlib options are present, the last one decides the address.
        engine.debuggerEnabled = false;
        engine.debuggerAddress = ""; //$NON-NLS-1$
        for (String s : vmArguments)
        {
            if (s.startsWith(AGENTLIB_OPTION))
            {
                setDebuggerAddress(engine, s);
            }
        }
    }

    static void setDebuggerAddress(EngineRecord engine, String agentlibOption)
    {
        // Any -agentlib option counts as an enabled debugger, even one with no address suboption.
        engine.debuggerEnabled = true;
        engine.debuggerAddress = ""; //$NON-NLS-1$
        assert agentlibOption.startsWith(AGENTLIB_OPTION) ;
        int index = agentlibOption.indexOf("="); //$NON-NLS-1$

        if (index > 0)
        {
            // Suboptions follow the first '='. For
            // "-agentlib:jdwp=transport=dt_socket,server=y,address=5005" the recorded address is
            // "5005".
            String optionsString = agentlibOption.substring(index+1);
            String[] options = optionsString.split(","); //$NON-NLS-1$
            for (String option : options)
            {
                if (option.startsWith(DEBUG_ADDRESS_SUBOPTION))
                {
                    index = option.indexOf("="); //$NON-NLS-1$
                    engine.debuggerAddress = option.substring(index+1);
                    return;
                }
            }
        }
    }

    private static void initializeEngineRecord(EngineRecord engine)
    {
        assert engine.state == State.Installed : engine.printRecord();
        // These are the preconditions a record must meet as it comes from the factory.
        assert !engine.buildType.equals("") : engine.printRecord(); //$NON-NLS-1$
        assert !engine.installTimestamp.equals(NO_VALUE) : engine.printRecord();
        assert engine.startTimestamp.equals(NO_VALUE) : engine.printRecord();
        assert engine.stopTimestamp.equals(NO_VALUE)  : engine.printRecord();
        assert !engine.javaHome.equals("")        : engine.printRecord(); //$NON-NLS-1$
        assert !engine.javaLibraryPath.equals("") : engine.printRecord(); //$NON-NLS-1$
        initializeJvmOptions(engine);
    }

    /**
     * Initialize the JVM-based container engine record from JVM options
     */
    private static void initializeJvmOptions(EngineRecord engine)
    {
        /* Nothing to initialize without JVM options */
        if (engine.jvmOptions.equals("")) //$NON-NLS-1$
            return;

        // Missing properties become "" rather than null, which keeps the empty-identifier test in
        // checkIfInitialized valid.
        Map<String, String> options = getJvmOptions(engine.jvmOptions);
        
        engine.fragmentIdentifier =
            options.get("com.tibco.ep.dtm.fragment.identifier") == null ? "" : options.get("com.tibco.ep.dtm.fragment.identifier"); //$NON-NLS-1$
        engine.fragmentType =
            options.get("com.tibco.ep.dtm.fragment.type") == null ? "" : options.get("com.tibco.ep.dtm.fragment.type"); //$NON-NLS-1$
        engine.fragmentVersion =
            options.get("com.tibco.ep.dtm.fragment.version") == null ? "" : options.get("com.tibco.ep.dtm.fragment.version"); //$NON-NLS-1$
        engine.engineDataArea =
            options.get("com.tibco.ep.dtm.engine.data.area") == null ? "" : options.get("com.tibco.ep.dtm.engine.data.area"); //$NON-NLS-1$
        engine.target =
            options.get("com.kabira.platform.component.target.name") == null ? "" : options.get("com.kabira.platform.component.target.name"); //$NON-NLS-1$
        engine.targetParameters =
            options.get("com.kabira.platform.component.target.parameters") == null ? "" : options.get("com.kabira.platform.component.target.parameters"); //$NON-NLS-1$
    }

    /**
     * Map Java system-property options to key/value pairs
     */
    static Map<String,String> getJvmOptions(String jvmOptions)
    {
        assert jvmOptions != null;
        HashMap<String,String> options = new HashMap<String,String>();
        String[] values = parseOptions(jvmOptions);
        for (String s : values)
        {
            if (s.startsWith(SYSTEM_PROPERTY_OPTION))
            {
                // The value is all the text after the first '=': "-Dk=a=b" maps k to "a=b", and
                // "-Dk" maps k to "". A repeated name keeps its last value.
                String[] option = s.split("=", 2); //$NON-NLS-1$
                String name = option[0].substring(SYSTEM_PROPERTY_OPTION.length()).trim();
                String value = option.length == 1 ? "" : option[1].trim(); //$NON-NLS-1$
                options.put(name, value);
            }
        }
        return options;
    }

    /**
     * Split the concatenated Java VM options into single options. An option
     * starts at a '-' and ends before the next whitespace followed by '-'.
     */
    @SuppressWarnings("boxing")
    private static String[] parseOptions(String jvmOptions)
    {
        assert jvmOptions != null;
        ArrayList<String> options = new ArrayList<String>();

        int start = 0;
        // end starts at -1, and indexOf treats a negative start as 0, so the first option begins
        // at the first '-'.
        int end = -1;
        boolean found = true;
        // A value containing whitespace followed by '-' is cut there into two options.
        Pattern endPattern = Pattern.compile("\\s-"); //$NON-NLS-1$
        Matcher nextOptionMatcher = endPattern.matcher(jvmOptions);
        while (true)
        {
            start = jvmOptions.indexOf(JVM_OPTION_PREFIX,end);
            // Searching from start+1 skips the current option's own dash and finds the whitespace
            // before the next one. For "-Xmx1g -Dk=v" the first pass ends at index 6 and yields
            // "-Xmx1g".
            if (nextOptionMatcher.find(start+1))
            {
               end = nextOptionMatcher.start();
            }
            else
            {
                found = false;
            }
            if (!found)
            {
                options.add(jvmOptions.substring(start, jvmOptions.length()).trim());
                break;
            }
            options.add(jvmOptions.substring(start, end).trim());
        }
        return options.toArray(new String[0]);
    }

    /* JVM option constants */
    final static String CLASSPATH_PROPERTY     = "java.class.path"; //$NON-NLS-1$
    final static String JAVA_HOME_PROPERTY     = "java.home"; //$NON-NLS-1$
    final static String JAVA_LIBRARY_PATH_PROPERTY = "java.library.path"; //$NON-NLS-1$
    final static String AGENTLIB_OPTION        = "-agentlib"; //$NON-NLS-1$
    final static String DEBUG_ADDRESS_SUBOPTION = "address="; //$NON-NLS-1$
    final static String SYSTEM_PROPERTY_OPTION = "-D"; //$NON-NLS-1$

    private final static String JVM_OPTION_PREFIX = "-"; //$NON-NLS-1$
}
