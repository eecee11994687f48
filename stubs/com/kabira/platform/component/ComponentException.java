// Stand-in for the hosting runtime: a component failed to start.
package com.kabira.platform.component;

public class ComponentException extends Exception
{
    private static final long serialVersionUID = 1L;
}
