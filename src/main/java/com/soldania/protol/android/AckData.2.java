package com.soldania.protol.android;

/**
 * Result of one acknowledgement read, holding the status and the raw reply.
 */
public class AckData
{
    int AckOK;
    byte[] Ack_Recv;
    final ITCommunicationManager owner;
    
    public AckData(ITCommunicationManager manager){
    	this.owner = manager;
    	// Defaults to not accepted.
    	AckOK = ITCommunicationManager.check_false;
    }
}
