package com.sap.scc.jni;

/**
 * Raised if something went wrong in a communication method.
 */
public class CpicCommunicationException extends CpicException
{
	private static final long serialVersionUID = 1L;
	private int cmRc;

	public CpicCommunicationException(String m)
	{
		super(m);
		// No CPIC return code is known for this message; -1 marks that.
		cmRc = -1;
	}

	public CpicCommunicationException(String m, int rc)
	{
		super(m);
		cmRc = rc;
	}

	public int getCmRc()
	{
		return cmRc;
	}

	public void setCmRc(int cmRc)
	{
		this.cmRc = cmRc;
	}
}
