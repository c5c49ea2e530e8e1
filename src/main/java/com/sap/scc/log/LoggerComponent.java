/*
 * Constant logger names under the com.sap.scc root, one per subsystem; code such as
 * PropertyDigester passes one to LoggerFactory.getLogger so its messages are logged under that
 * subsystem's name.
 */
package com.sap.scc.log;

public interface LoggerComponent
{
	String COM_SAP_SCC = "com.sap.scc";
	String COM_SAP_SCC_JNI = "com.sap.scc.jni";
	String COM_SAP_SCC_HA = "com.sap.scc.ha";
	String COM_SAP_SCC_RT = "com.sap.scc.rt";
	String COM_SAP_SCC_SECURITY = "com.sap.scc.security";
	String COM_SAP_SCC_CONFIG = "com.sap.scc.config";
	String COM_SAP_SCC_PROTOCOL_BUILTIN = "com.sap.scc.protocol.builtin";
	String COM_SAP_SCC_PROTOCOL_RFC = "com.sap.scc.protocol.rfc";
	String COM_SAP_SCC_UI = "com.sap.scc.ui";
	String COM_SAP_SCC_STARTUP = "com.sap.scc.startup";
	String COM_SAP_SCC_UPGRADE = "com.sap.scc.upgrade";
	String COM_SAP_SCC_TOMCAT = "com.sap.scc.tomcat";
	/**
	 * The value ends in "alerts" although the constant is named ALERT; loggers use the value.
	 */
	String COM_SAP_SCC_ALERT = "com.sap.scc.alerts";
	String COM_SAP_SCC_MONITOR = "com.sap.scc.monitor";
	String COM_SAP_SCC_REST = "com.sap.scc.rest";
	String COM_SAP_SCC_CONSOLE = "com.sap.scc.console";
}
