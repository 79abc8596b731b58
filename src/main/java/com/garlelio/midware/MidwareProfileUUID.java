package com.garlelio.midware;

import java.util.UUID;

/**
 * A client must pass the same UUID the server listens on, or its connect finds no service.
 */
public class MidwareProfileUUID {

	public static final UUID OPP_UUID=
			UUID.fromString("00001105-0000-1000-8000-00805F9B34FB");
	
	//ChatRoom profile's UUID as a client and a server;
	public static final UUID CHATROOM_UUID = 
			UUID.fromString("062bb349-8052-474c-875f-c15487aee66c");
	
	//FiveInARow profile's UUID as a client and a server;
	public static final UUID FIVEINAROW_UUID = 
			UUID.fromString("5b2a48f1-aac5-422f-bf1b-f3427f2bfa20");
	
	//Profile UUID of the Serial Port profile, which server's and client's UUIDs are both this.
	public static final UUID SPP_UUID = 
			UUID.fromString("00002000-0000-1000-8000-00805F9B34FB");
}
