// Stand-in for the hosting runtime: a key query is a search of the extent by public field values.
package com.kabira.platform;

import java.util.Map;
import java.util.Objects;

public class KeyQuery<T>
{
    KeyQuery(Class<T> type)
    {
        m_type = type;
    }

    public void defineQuery(KeyFieldValueList fields)
    {
        m_fields = fields;
    }

    /**
     * The object whose fields hold the defined values, or null when none does.
     */
    public T getSingleResult(LockMode lockMode)
    {
        for (T object : ManagedObject.extent(m_type))
        {
            if (matches(object))
            {
                return object;
            }
        }
        return null;
    }

    private boolean matches(T object)
    {
        try
        {
            for (Map.Entry<String, Object> field : m_fields.m_values.entrySet())
            {
                if (!Objects.equals(m_type.getField(field.getKey()).get(object), field.getValue()))
                {
                    return false;
                }
            }
            return true;
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    private final Class<T> m_type;
    private KeyFieldValueList m_fields;
}
