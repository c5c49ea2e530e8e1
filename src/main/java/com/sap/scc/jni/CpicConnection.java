/*
 * Wraps one conversation of a CpicDriver in a small state machine. connect turns a parameter map
 * into ConnectionParameters, opens a conversation either directly at an application server or
 * through a message server, and keeps the returned conversation ID for all later driver calls.
 * send and receive then alternate, sharing the cmStates array: send clears it and receive hands it
 * to the driver, which fills it on each poll. cancel only sets a flag; receive checks that flag
 * between polls and calls executeCancel, which cancels and then closes the conversation. send,
 * receive and close are synchronized on the instance, but cancel is not.
 */
package com.sap.scc.jni;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpicConnection
{
    public static final int SAP_CONV_ID_LN = 8;
	public static final int CPIC_BLOCK_SIZE = 28000;

	public static final int CM_OK 					= 0;
	public static final int CM_SEND_RECEIVED 		= 1;
	/**
	 * Returned by the driver's receive while a poll times out with no data; receive keeps polling
	 * as long as it sees this value.
	 */
	public static final int CM_SAP_TIMEOUT_RETRY 	= 10001; // Custom defined return code used for time outs;
	public static final int CM_DEALLOCATED_ABEND 	= 17;
	public static final int CM_DEALLOCATED_NORMAL 	= 18;
	
	class ConnectionParameters {
		String ashost;
		String asserv;
		String mshost;
		String msserv;
		String group;
		String saprouter;
		byte sncMode;
		byte sncQop;
		String sncMyName;
		String sncPartnerName;
		String sncLib;
	}
	
	public enum CpicState {
		INITIAL, CONNECTED, SENDING, SENT, RECEIVING, RECEIVED, CLOSED, BROKEN
	}
	
	public enum LoginState {
		INITAL, LOGGING_IN, LOGGED_IN
	}
	
	private static final Logger logger = LoggerFactory.getLogger("com.sap.scc.protocol.rfc");

	private CpicDriver cpicDriver;
	private byte[] convId;
	/**
	 * Filled by the driver on each receive: index 1 is compared with CM_SEND_RECEIVED to detect
	 * the end of a reply, and index 2 is copied out as the received length.
	 */
	private int[] cmStates;
	/**
	 * Set when the last reply was fully read, so the next receive returns CM_OK with a length of 0
	 * without calling the driver.
	 */
	private boolean allReceived;
	private ConnectionParameters connParams;
	
	private CpicState state = CpicState.INITIAL;

	private boolean currentRequestAllowed;
	/**
	 * Set by cancel and never reset, so once a cancel is requested, every later receive cancels or
	 * returns CM_OK at once.
	 */
	private boolean canceled = false;

	public String externalHost;
	public String externalService;
	public String functionName;
	public LoginState loginState = LoginState.INITAL;


	public CpicConnection(CpicDriver cpicDriver) {
		this.cpicDriver = cpicDriver;
	}

	/**
	 * Connects to a SAP Application server, directly or over the message server
	 * @throws CpicInvalidParameterException 
	 */
	public CpicConnection connect(HashMap<String, String> connParamsMap) throws CpicCommunicationException, CpicInvalidParameterException
	{
		// Recreated on every connect, so receive states left over from an earlier conversation on
		// this object are dropped.
		this.cmStates = new int[3];

		parseConnParams(connParamsMap);
		
		// If both ashost and mshost are given, ashost wins and the message server values are
		// ignored; the application server host and service are also passed as the gateway host and
		// service.
		if (connParams.ashost != null)
		{
			convId = cpicDriver.connectToAppServer(connParams.ashost, connParams.asserv, connParams.ashost, connParams.asserv,
												   connParams.sncMode, connParams.sncQop, connParams.sncMyName, connParams.sncPartnerName, connParams.sncLib);
		} else if (connParams.mshost != null)
		{
			convId = cpicDriver.connectOverMessageServer(connParams.mshost, connParams.msserv, connParams.group, connParams.saprouter, connParams.sncMode, connParams.sncQop, 
														 connParams.sncMyName, connParams.sncPartnerName, connParams.sncLib);
		}

        // Reached only when parseConnParams has ensured that ashost or mshost is set, so one of
        // the two connect calls ran and convId holds the driver's result.
        this.state = CpicState.CONNECTED;
		this.currentRequestAllowed = true;
        return this;
	}

	
	public boolean isCurrentRequestAllowed() {
		return currentRequestAllowed;
	}

	public void setCurrentRequestAllowed(boolean currentRequestAllowed) {
		this.currentRequestAllowed = currentRequestAllowed;
	}

	/**
	 * Parses the connection parameters
	 * 
	 * @throws CpicInvalidParameterException
	 */
	private void parseConnParams(HashMap<String, String> connParamsMap) throws CpicInvalidParameterException
	{
		// as minimum connection can be established on basis of attributes
		// 1. ASHOST , SYSNR -> connect via Application Server
		// 2. MSHOST, MSSERV, R3NAME, GROUP -> connect via Message Server
		connParams = new ConnectionParameters();

		connParams.ashost	= connParamsMap.get("ashost");
		connParams.asserv	= connParamsMap.get("asserv");

		connParams.mshost	= connParamsMap.get("mshost");
		connParams.msserv	= connParamsMap.get("msserv");
		connParams.group    = connParamsMap.get("group");

		connParams.saprouter = connParamsMap.get("saprouter");

		// Byte.parseByte throws NumberFormatException for a value such as "yes", and that
		// exception is not turned into a CpicInvalidParameterException.
		String tmp = connParamsMap.get("snc_mode");
		
		if (tmp != null)
		{
			connParams.sncMode = Byte.parseByte(tmp);
			// The SNC keys are read only for mode 1; any other mode leaves sncQop at 0 and the SNC
			// names and library null.
			if (connParams.sncMode == 1)
			{
				tmp = connParamsMap.get("snc_qop");
				if (tmp != null)
				{
					connParams.sncQop = Byte.parseByte(tmp);
	 			}
				connParams.sncLib = connParamsMap.get("snc_lib");
				if (connParams.sncLib == null)
				{
					connParams.sncLib = "";
				}

				connParams.sncPartnerName = connParamsMap.get("snc_partnername");
				connParams.sncMyName = connParamsMap.get("snc_myname");
			}
		}

		// Checks run in this order, so with only mshost given, a missing msserv is reported before
		// a missing group.
		if ((connParams.ashost == null) && (connParams.mshost == null))
		{
			throw new CpicInvalidParameterException("Connection parameter ASHOST or MSHOST is missing.");
		}

		if ((connParams.ashost != null) && (connParams.asserv == null))
		{
			throw new CpicInvalidParameterException("Connection parameter SYSNR is missing.");
		}

		if ((connParams.mshost != null) && (connParams.msserv == null))
		{
			throw new CpicInvalidParameterException("Connection parameter MSSERV or R3NAME is missing.");
		}

		if ((connParams.mshost != null) && (connParams.msserv != null) && (connParams.group == null))
		{
			throw new CpicInvalidParameterException("Connection parameter GROUP is missing.");
		}

		if (connParams.saprouter != null)
		{
			// The router string must end in "/H/" so the host can be appended directly: saprouter
			// "/H/r1" becomes "/H/r1/H/", and ashost "app1" becomes "/H/r1/H/app1".
			if (!connParams.saprouter.endsWith("/H/"))
			{
				connParams.saprouter = connParams.saprouter + "/H/";
			}

			if (connParams.ashost != null)
				connParams.ashost = connParams.saprouter + connParams.ashost;
			if (connParams.mshost != null)
				connParams.mshost = connParams.saprouter + connParams.mshost;
		}
	}

	/**
	 * @throws CpicInvalidStateException
	 */
	public synchronized void send(byte[] data, int offset, int length) throws CpicCommunicationException,
			CpicInvalidStateException
	{
		// Sending is allowed only right after connect, after a complete reply (receive sets
		// CONNECTED again), or after another send; sending while a reply is still partly read is
		// refused.
		if (state != CpicState.CONNECTED && state != CpicState.SENT)
		{
			throw new CpicInvalidStateException("Tried to send data in the illegal state " + state);
		}

        // Reset the receive-state of the connection:
        cmStates[2] = cmStates[1] = cmStates[0] = CM_OK;
        allReceived = false;

        try
        {
            // Any driver failure leaves the state BROKEN, from which neither send nor receive is
            // accepted again.
            state = CpicState.SENDING;
            cpicDriver.sendData(convId, data, offset, length);
        	state = CpicState.SENT;
        } catch(CpicCommunicationException ex)
        {
            state = CpicState.BROKEN;
            logger.error("Exception encountered while sending (CPIC rc=" + ex.getCmRc() + ')');
            throw ex;
        }
	}

	/**
	 * @return CM_OK when no communication problem is detected; otherwise CPIC-error-code
	 */
	public synchronized int receive(byte[] buffer, int offset, int[] receivedLength) throws CpicCommunicationException,
			CpicInvalidStateException
	{
		// Starting with the timeout code makes the loop skip the return block on its first pass
		// and poll the driver at least once.
		int rc = CM_SAP_TIMEOUT_RETRY;
		if (allReceived)
		{
			if (receivedLength != null && receivedLength.length > 0)
			{
				receivedLength[0] = 0;
			}
			return CM_OK;
		}
		
		// Checked before the state check, so a cancelled connection in any state is cancelled and
		// closed here instead of raising CpicInvalidStateException.
		if(this.canceled)
		{
			this.executeCancel();
			return CM_OK;
		}
		
		if (state != CpicState.SENT && state != CpicState.RECEIVED)
		{
			throw new CpicInvalidStateException("Tried to receive data in the illegal state " + state);
		}

        if (cmStates == null)
            cmStates = new int[3];
        try
        {
            this.state = CpicState.RECEIVING;
            do
            {
                // Any code other than the timeout code ends the poll. For example, if the driver
                // returns 0 with cmStates[1] == 1 and cmStates[2] == 500, the caller gets 0 with a
                // length of 500, and the state returns to CONNECTED. If cmStates[1] differs, the
                // state becomes RECEIVED so the caller can read the next part.
                if (rc != CM_SAP_TIMEOUT_RETRY)
                {
                    if (receivedLength != null && receivedLength.length > 0)
                    {
                        receivedLength[0] = cmStates[2];
                    }

                    allReceived = cmStates[1] == CM_SEND_RECEIVED;
                    if (allReceived)
                    {
                    	cmStates[2] = cmStates[1] = cmStates[0] = CM_OK;
                    	this.state = CpicState.CONNECTED;
                    }
                    else
                    {
                    	this.state = CpicState.RECEIVED;
                    }
                    
                    return rc;
                }

                // poll -> call again as long as SAP_TIMEOUT is returned
                rc = cpicDriver.receiveData(convId, buffer, offset, cmStates, 1000);
            } while(!this.canceled);
            
            this.executeCancel();
            
            return CM_OK;
        } catch(CpicCommunicationException ex)
        {
            this.state = CpicState.BROKEN;
            logger.error("Exception encountered while receiving (CPIC rc=" + ex.getCmRc() + ')');
            throw ex;
        }
	}

    public synchronized void close()
    {
        if (convId != null)
        {
            // The driver's return code is ignored; convId is cleared so that a second close or
            // executeCancel does nothing.
            cpicDriver.closeConnection(convId);
            this.state = CpicState.CLOSED;
            convId = null;
        }
    }

    public void cancel()
    {
    	this.canceled = true;
    }
    
	/** Execute the cancel: cancels and closes the connection
	 * @throws CpicCommunicationException 
	 */
	public void executeCancel() throws CpicCommunicationException
		{
		 // When the native cancel fails, the conversation ID is dropped without a close and the
		 // state becomes BROKEN before the exception is passed on.
		 if (convId != null) {
			 	if (logger.isInfoEnabled()) {
			 		logger.info("Cancelling CPIC connection with conversation ID " + getConvIdAsString());
        		}
	            // Cancel the connection
	            try {
	                cpicDriver.cancelConnection(convId);
				} catch (CpicCommunicationException cce) {
					logger.warn("Cancelling CPIC connection failed with return code " + cce.getCmRc());
		            this.state = CpicState.BROKEN;
		            convId = null;
					throw cce;
				}   
	            
	            // Close the connection
	            this.cpicDriver.closeConnection(convId);
	            
	            this.state = CpicState.CLOSED;
	            convId = null;
	        }
	        else {
	        	if (logger.isInfoEnabled()) {
	        		logger.info("Trying to cancel CPIC connection without conversation ID");
	        	}	
	        }
		}
	
	public boolean isCancelable()
	{
		// Becomes false once cancel has been called or the connection has been closed; a BROKEN
		// connection still counts as cancelable.
		return ((!this.canceled) && (this.state != CpicState.CLOSED)); 
	}
	
    public byte[] getConvId()
    {
        return convId;
    }

    public String getConvIdAsString()
    {
        return convertConvIdToString(convId);
    }

    public static String convertConvIdToString(byte[] convId)
    {
        if (convId == null)
            return "<initial>";
        // Reads exactly the first 8 bytes, so an ID shorter than SAP_CONV_ID_LN throws
        // ArrayIndexOutOfBoundsException. Each byte is cast to a char, which maps bytes 0 to 127
        // directly.
        char chars[] = new char[CpicConnection.SAP_CONV_ID_LN];

        for (int i = 0; i < CpicConnection.SAP_CONV_ID_LN; i++)
            chars[i] = (char) convId[i];

        return String.valueOf(chars);
    }

    /**
     * Gets whether this connection is SNC-secured
     * @return true, if this connection is SNC-secured, otherwise false
     */
    public boolean isSNCSecured() {
        // Uses connParams, which only parseConnParams sets, so this must not be called before
        // connect.
        return this.connParams.sncMode == 1;
    }

    /**
     * Log all connection parameters to the error log
     */
    public void logConnectionParametersForError()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("Connection parameters: ");    	
    	
        if (this.connParams.ashost != null)
        {
            sb.append("ashost=").append(this.connParams.ashost).append(" asserv=").append(this.connParams.asserv);
        }
        else
        {
            // Used whenever ashost is null, so the message server fields are printed even if they
            // are null.
            sb.append("mshost=").append(this.connParams.mshost).append(" msserv=").append(this.connParams.msserv).append(" group=").append(this.connParams.group);
        }

        if ((this.connParams.saprouter != null) && (this.connParams.saprouter.trim().length() > 0))
        {
        	sb.append(" saprouter=").append(this.connParams.saprouter);
        }

        if (this.connParams.sncMode == 1)
        {
        	sb.append(" snc=1 sncQop=").append(this.connParams.sncQop);
        	
            if ((this.connParams.sncPartnerName != null) && (this.connParams.sncPartnerName.trim().length() > 0))
            {
                // Names that contain a space are wrapped in single quotes so the log line shows
                // where each value ends.
                if (this.connParams.sncPartnerName.indexOf(' ') < 0)
                {
                	sb.append(" sncPartnerName=").append(this.connParams.sncPartnerName);
                }
                else
                {
                	sb.append(" sncPartnerName='").append(this.connParams.sncPartnerName).append('\'');
                }
            }

            if ((this.connParams.sncMyName != null) && (this.connParams.sncMyName.trim().length() > 0))
            {
                if (this.connParams.sncMyName.indexOf(' ') < 0)
                {
                	sb.append(" sncMyName=").append(this.connParams.sncMyName);
                }
                else
                {
                	sb.append(" sncMyName='").append(this.connParams.sncMyName).append('\'');
                }
            }
        }
        
        logger.error(sb.toString());
    }
}
