// Stand-in for the zenrebex AF SDK's receive callback of its RFCOMM socket (closed vendor library). No
// caller invokes a member of it; it is the type that ConnectDevice hands to BlueSocket.
package com.zenrebex.anf01.lib.bluetooth3;

public interface posReceived {
}
