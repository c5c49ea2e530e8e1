package com.sap.scc.jni;

/**
 * Raised if some parameter isn't valid.
 */
public class CpicInvalidParameterException extends CpicException
{
    private static final long serialVersionUID = 1L;

    /**
     * Thrown for missing host or service parameters and by native trace setup.
     */
    public CpicInvalidParameterException(String m)
    {
        super(m);
    }
}
