package com.sap.scc.jni;

/**
 * Raised if a record of the secure store can't be read.
 */
public class SecStoreAccessException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Keeps only a message; no cause is attached.
     */
    public SecStoreAccessException(String m)
    {
        super(m);
    }
}
