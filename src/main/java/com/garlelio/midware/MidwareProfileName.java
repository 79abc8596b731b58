package com.garlelio.midware;

//Profile Name of different profiles.
public class MidwareProfileName {

	//We use SPP profile to communicate between server side and client side.
	public static final String SPP_SERVER = "SPP Server";
	/**
	 * These names only label the service record; clients find a server by UUID, not by name.
	 */
	public static final String SPP_CLIENT = "SPP Client";
	
    // Names for client/server application.
	public static final String CHATROOM_SERVER = "Chat Room Server";
	public static final String CHATROOM_CLIENT = "Chat Room Client";
	public static final String FIVEINAROW_SERVER = "Five In A Row Server";
	public static final String FIVEINAROW_CLIENT = "Five In A Row Client";
	
	public static final String OPP_SERVER="OPP Server";
	public static final String OPP_CLIENT="OPP Client";
}
