// Stand-in for the hosting runtime: a transaction that is only marked active on its thread while
// it runs; no isolation or undo is modelled.
package com.kabira.platform;

/**
 * A unit of work; execute runs it with this transaction active on the calling thread.
 */
public abstract class Transaction
{
    /**
     * Thrown by run to end the transaction.
     */
    public static class Rollback extends Exception
    {
        private static final long serialVersionUID = 1L;
    }

    public Transaction(String name)
    {
        m_name = name;
    }

    protected abstract void run() throws Rollback;

    public void execute()
    {
        Transaction outer = s_active.get();
        s_active.set(this);
        try
        {
            run();
        }
        catch (Rollback ex)
        {
            // Nothing was undone; the transaction just ends.
        }
        finally
        {
            s_active.set(outer);
        }
    }

    public static boolean isActive()
    {
        return s_active.get() != null;
    }

    /**
     * The name of the active transaction, or null when none is active.
     */
    public static String getIdentifier()
    {
        return isActive() ? s_active.get().m_name : null;
    }

    /**
     * Locks are not modelled; a lock may only be taken in a transaction.
     */
    public static void writeLockObject(Object object)
    {
        assert isActive() : object;
    }

    private static final ThreadLocal<Transaction> s_active = new ThreadLocal<>();
    private final String m_name;
}
