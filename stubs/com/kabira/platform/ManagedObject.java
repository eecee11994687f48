// Stand-in for the hosting runtime: managed objects are kept in memory from their creation until
// they are deleted.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of the objects the runtime keeps.
 */
public abstract class ManagedObject
{
    protected ManagedObject()
    {
        s_objects.add(this);
    }

    public static void delete(Object object)
    {
        s_objects.remove(object);
    }

    /**
     * A snapshot of the live objects of a class, so callers may delete while they iterate.
     */
    public static <T> List<T> extent(Class<T> type)
    {
        List<T> objects = new ArrayList<>();
        for (ManagedObject object : s_objects)
        {
            if (type.isInstance(object))
            {
                objects.add(type.cast(object));
            }
        }
        return objects;
    }

    private static final List<ManagedObject> s_objects = new CopyOnWriteArrayList<>();
}
