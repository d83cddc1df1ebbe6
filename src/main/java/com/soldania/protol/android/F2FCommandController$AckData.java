package com.soldania.protol.android;

/** 数据层 */
public class F2FCommandController$AckData {
	final F2FCommandController controller;
	/** 应答数据 */
	byte[] Ack_Recv;
	int AckOK;

	public F2FCommandController$AckData(F2FCommandController f2fCommandController) {
		super();
		controller = f2fCommandController;
		AckOK = F2FCommandController.check_false;
	}
}
