package com.sap.scc.jni;

/**
 * Raised if a communication method is called in the wrong state.
 */
public class CpicInvalidStateException extends CpicException
{
    private static final long serialVersionUID = 1L;

    public CpicInvalidStateException()
    {
        // Empty message, so getMessage returns "" rather than null.
        super("");
    }

    public CpicInvalidStateException(String m)
    {
        super(m);
    }
}
