package com.sap.scc.jni;

/**
 * Superclass of all exceptions thrown in this package.
 */
public class CpicException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; subclasses add any return code.
     */
    public CpicException(String m)
    {
        super(m);
    }
}
