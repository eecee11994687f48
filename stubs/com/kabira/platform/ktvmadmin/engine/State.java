// Stand-in for the hosting runtime: the states of an engine.
package com.kabira.platform.ktvmadmin.engine;

public enum State
{
    Installed,
    Started,
    Stopped,
    Suspended
}
