package com.garlelio.host;

/**
 * Stand-in host: one family of console commands that AndroidHost understands (the part of a phone and
 * of its user that the app talks to). Each family registers itself in AndroidHost.FAMILIES.
 */
public interface HostCommands {
	/** Runs one command line split in words; returns false when words[0] is not this family's. */
	boolean run(AndroidHost host, String[] words) throws Exception;

	/** One line a command, for the console's "help". */
	String help();
}
