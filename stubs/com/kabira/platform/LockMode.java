// Stand-in for the hosting runtime: lock modes are named, not modelled.
package com.kabira.platform;

public enum LockMode
{
    NOLOCK
}
