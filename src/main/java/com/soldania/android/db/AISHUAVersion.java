/*
 * Plain record of the client name, client version, server version, agreed send speed and remarks,
 * all held as strings. The fields are public, so direct access and the getters and setters reach
 * the same values. DBBean maps TB_AISHUAVERSION to this class's name.
 */
package com.soldania.android.db;

public class AISHUAVersion {

	/**
	 * 客户端名称
	 */
	public  String clientName;
	/**
	 * 双方协商过程，双方约定的发送速率
	 */
	public  String sendspeed;
	/**
	 * 客户端版本
	 */
	public  String clientVersion;

	/**
	 * 服务端版本
	 */
	public  String elvotroVersion;

	/**
	 * 备注
	 */
	public  String remarks;



	public String getClientName() {
		return clientName;
	}


	public String getClientVersion() {
		return clientVersion;
	}


	public String getElvotroVersion() {
		return elvotroVersion;
	}


	public String getRemarks() {
		return remarks;
	}



	public String getSendspeed() {
		return sendspeed;
	}



	public void setClientName(String clientName) {
		this.clientName = clientName;
	}


	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}


	public void setElvotroVersion(String elvotroVersion) {
		this.elvotroVersion = elvotroVersion;
	}


	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}



	public void setSendspeed(String sendspeed) {
		this.sendspeed = sendspeed;
	}



}
