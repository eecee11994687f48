// Stand-in for the hosting runtime: the field values a key query looks for.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyFieldValueList
{
    public void add(String name, Object value)
    {
        m_values.put(name, value);
    }

    final Map<String, Object> m_values = new LinkedHashMap<>();
}
