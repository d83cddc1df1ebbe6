/*
 * String-valued record of phone audio settings: model, OS, the agreed and previous send speeds,
 * input and output sample rates with their previous values, volume data, pause type, header length
 * and decoding parameters. The fields are public and paired with plain getters and setters, so
 * either path reads and writes the same value. DBBean maps TB_PHONE_PARAMETER to this class, not
 * to PhoneParameter.
 */
package com.soldania.android.db;

public class DBParameter {
	/**
	 * 手机型号
	 */
	public String modelnumber;

	/**
	 * 手机操作系统
	 */
	public String OSname;
	/**
	 * 双方协商过程，双方约定的发送速率
	 */
	public String sendspeed;
	/**
	 * 是否音效处理 1, 0
	 */
	public String isSoundeffect;
	/**
	 * 输入采样频率
	 */
	public String inSampleF;
	/**
	 * 输出采样频率
	 */
	public String outSampleF;
	/**
	 * 播放时间
	 */
	public String playtime;

	/**
	 * 手机当前音量
	 */
	public String streamVolume;

	/**
	 * 暂停类型
	 */
	public String pausestype;

	/**
	 * 上一次输入采样频率
	 */
	public String oldInSampleF;

	/**
	 * 协议头长度
	 */
	public String headlength;

	/**
	 * 上一次输出采样频率
	 */
	public String oldOutSampleF;

	/**
	 * 记录上次正常通话音量大小
	 */
	public String lastreading;
	/**
	 * 上一次协商的发送速率
	 */
	public String oldSendspeed;
	/**
	 * 调音量时UI交互提示
	 */
	public String streamVolumeflags;

	/**
	 * 声信号解码参数
	 */
	public String decodeprm;





	/**
	 * Leaves all sixteen fields null, to be filled through the setters or the public fields.
	 */
	public DBParameter(){}

	/**
	 * Sets nine fields by position, with headlength coming before pausestype and lastreading,
	 * unlike the declaration order. playtime, streamVolume, oldInSampleF, oldOutSampleF,
	 * oldSendspeed, streamVolumeflags and decodeprm stay null.
	 */
	public DBParameter(String modelnumber, String oSname, String sendspeed,
			String isSoundeffect, String inSampleF, String outSampleF,
			String headlength,String pausestype,String lastreading) {
		super();
		this.modelnumber = modelnumber;
		// No this prefix is needed: the parameter is oSname with a lower-case o, so this assigns
		// the field.
		OSname = oSname;
		this.sendspeed = sendspeed;
		this.isSoundeffect = isSoundeffect;
		this.inSampleF = inSampleF;
		this.outSampleF = outSampleF;
		this.headlength = headlength;
		this.pausestype = pausestype;
		this.lastreading = lastreading;
	}

	/**
	 * 声信号解码参数
	 */
	public String getDecodeprm() {
		return decodeprm;
	}




	public String getHeadlength() {
		return headlength;
	}



	public String getInSampleF() {
		return inSampleF;
	}



	public String getIsSoundeffect() {
		return isSoundeffect;
	}




	public String getLastreading() {
		return lastreading;
	}
	public String getModelnumber() {
		return modelnumber;
	}
	public String getOSname() {
		return OSname;
	}
	/**
	 * 上一次输入采样频率
	 */
	public String getOldInSampleF() {
		return oldInSampleF;
	}
	/**
	 * 上一次输出采样频率
	 */
	public String getOldOutSampleF() {
		return oldOutSampleF;
	}
	/**
	 * 上一次协商的发送速率
	 */
	public String getOldSendspeed() {
		return oldSendspeed;
	}

	public String getOutSampleF() {
		return outSampleF;
	}



	public String getPausestype() {
		return pausestype;
	}



	public String getPlaytime() {
		return playtime;
	}



	public String getSendspeed() {
		return sendspeed;
	}



	public String getStreamVolume() {
		return streamVolume;
	}

	public String getStreamVolumeflags() {
		return streamVolumeflags;
	}

	public void setDecodeprm(String decodeprm) {
		this.decodeprm = decodeprm;
	}


	public void setHeadlength(String headlength) {
		this.headlength = headlength;
	}
	public void setInSampleF(String inSampleF) {
		this.inSampleF = inSampleF;
	}

	public void setIsSoundeffect(String isSoundeffect) {
		this.isSoundeffect = isSoundeffect;
	}

	public void setLastreading(String lastreading) {
		this.lastreading = lastreading;
	}

	public void setModelnumber(String modelnumber) {
		this.modelnumber = modelnumber;
	}

	public void setOSname(String oSname) {
		OSname = oSname;
	}

	/**
	 * 上一次输入采样频率
	 */
	public void setOldInSampleF(String oldInSampleF) {
		this.oldInSampleF = oldInSampleF;
	}

	/**
	 * 上一次输出采样频率
	 */
	public void setOldOutSampleF(String oldOutSampleF) {
		this.oldOutSampleF = oldOutSampleF;
	}

	/**
	 * 上一次协商的发送速率
	 */
	public void setOldSendspeed(String oldSendspeed) {
		this.oldSendspeed = oldSendspeed;
	}

	public void setOutSampleF(String outSampleF) {
		this.outSampleF = outSampleF;
	}

	public void setPausestype(String pausestype) {
		this.pausestype = pausestype;
	}

	public void setPlaytime(String playtime) {
		this.playtime = playtime;
	}

	public void setSendspeed(String sendspeed) {
		this.sendspeed = sendspeed;
	}

	public void setStreamVolume(String streamVolume) {
		this.streamVolume = streamVolume;
	}


	public void setStreamVolumeflags(String streamVolumeflags) {
		this.streamVolumeflags = streamVolumeflags;
	}

	@Override
	public String toString() {
		// Prints all sixteen fields as label-value pairs joined with no separator, so each value
		// runs straight into the next label; a null field prints as the text null.
		StringBuffer sb=new StringBuffer();
		sb.append("modelnumber:"+modelnumber).append("OSname:"+OSname)
		.append("sendspeed:"+sendspeed).append("isSoundeffect:"+isSoundeffect)
		.append("inSampleF:"+inSampleF).append("outSampleF"+outSampleF)
		.append("headlength :"+headlength).append("pausestype :"+pausestype)
		.append("lastreading :"+lastreading).append("oldInSampleF:"+oldInSampleF)
		.append("oldOutSampleF :"+oldOutSampleF).append("oldSendspeed :"+oldSendspeed)
		.append("streamVolume :"+streamVolume).append("decodeprm:"+decodeprm)
		.append("playtime: "+playtime).append("streamVolumeflags:"+streamVolumeflags)
		;
		return sb.toString();

	}

}
