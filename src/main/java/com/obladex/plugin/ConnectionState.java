package com.obladex.plugin;

/** The state of the link to a motor controller, as requested and as reached. */
public enum ConnectionState {
	CONNECTED, SIMULATION, SHUTDOWN, CONTROLLER_FOUND, DEVICE_NOT_FOUND, ACCESS_DENIED, DEVICE_NOT_RESPONDING
}
