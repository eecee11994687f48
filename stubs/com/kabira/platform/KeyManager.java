// Stand-in for the hosting runtime: creates key queries; keys are not declared, so the key name
// only labels the query.
package com.kabira.platform;

public class KeyManager<T>
{
    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName)
    {
        return new KeyQuery<>(type);
    }
}
