// Stand-in for the hosting runtime: the states of a cached engine; NotCached for any other.
package com.kabira.platform.ktvmadmin.engine;

public enum CachedEngineState
{
    NotCached,
    Idle,
    TargetDeployed
}
