package com.soldania.protol.android;

public class AckData {
	byte[] Ack_Recv;
	int AckOK;
	final CommandController owner;

	public AckData(CommandController owner) {
		super();
		this.owner = owner;
		this.AckOK = CommandController.check_false;
	}

}
