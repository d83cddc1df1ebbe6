/*
 * Gives each concrete state one shared instance of every state through static fields, so a handler
 * can name its transition target directly. It also gives access to the machine's device factory
 * and current device. initState must run before any message is dispatched, because transitions
 * read these fields.
 */
package com.norlemex.statemachine;

import com.norlemex.device.DevFactory;
import com.norlemex.device.IDevice;

/**
 * 二级业务模型抽象类 
 */
public abstract class BaseState extends AbsState<StateMachine> {

	public static StandbyState standbyState;
	
	public static WaitingSwipingCardState waitingCardState;
	
	public static SearchingState searchingState;
	
	public static UnconnectState unconnectState;
	
	public static ConnectingState connectingState;
	
	public static ConnectedState connectedState;
	
	public static DisconnectingState disconnectingState;
	
	public static FetchDevInfoState fetchDevInfoState;
	
	public static ReadICDataState readICDataState;
	
	public static OnlineICProcessState onlineICProcessState;
	
	public static FinalPBOCState finalPBOCState;
	
	public static CalculateMacState calculateMacState;
	
	public static InputPinState inputPinState;
	
	public static WriteAidRidState writeAidRidState;
	
	public static WriteWorkKeyState writeWorkKeyState;
	
	public static ReadCipherDataState readCipherDataState;
	
	public static TextDisplayState textDisplayState;
	
	/**
	 * Builds one instance of each of the seventeen states for the given machine and returns the
	 * unconnected state as the starting point. Calling it again replaces every field with states
	 * bound to the newer machine.
	 */
	public static final BaseState initState(StateMachine sm) {
		unconnectState = new UnconnectState(sm);
		connectingState = new ConnectingState(sm);
		connectedState = new ConnectedState(sm);
		searchingState = new SearchingState(sm);
		waitingCardState = new WaitingSwipingCardState(sm);
		readICDataState = new ReadICDataState(sm);
		fetchDevInfoState = new FetchDevInfoState(sm);
		writeAidRidState = new WriteAidRidState(sm);
		standbyState = new StandbyState(sm);
		writeWorkKeyState = new WriteWorkKeyState(sm);
		inputPinState = new InputPinState(sm);
		readCipherDataState = new ReadCipherDataState(sm);
		disconnectingState = new DisconnectingState(sm);
		calculateMacState = new CalculateMacState(sm);
		onlineICProcessState = new OnlineICProcessState(sm);
		textDisplayState = new TextDisplayState(sm);
		finalPBOCState = new FinalPBOCState(sm);
		return unconnectState;
	}
	
	protected DevFactory factory;
	
	BaseState(StateMachine sm) {
		super(sm);
		factory = sm.getFactory();
	}
	
	protected IDevice getDevice() {
		// Fetched from the machine on each call instead of being stored; factory, by contrast, is
		// read once at construction.
		return sm.getDevice();
	}
}
