package com.soldania.protol.android;

/**
 * Result of one acknowledgement read, holding the status and the raw reply. The owner is the
 * CommandController or ITCommunicationManager that reads it.
 */
public class AckData {
	byte[] Ack_Recv;
	int AckOK;
	final Object owner;

	public AckData(CommandController owner) {
		super();
		this.owner = owner;
		this.AckOK = CommandController.check_false;
	}

	public AckData(ITCommunicationManager manager){
		this.owner = manager;
		// Defaults to not accepted.
		AckOK = ITCommunicationManager.check_false;
	}
}
