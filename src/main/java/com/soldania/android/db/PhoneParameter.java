/*
 * String-valued phone audio record of the same kind as DBParameter, holding twelve of its fields;
 * it has no streamVolume, oldInSampleF, oldOutSampleF or oldSendspeed. The fields are public with
 * plain getters and setters. DBBean's static block does not list this class.
 */
package com.soldania.android.db;

public class PhoneParameter {
	/**
	 * 手机型号
	 */
	public String modelnumber ;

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
	 * 暂停类型
	 */
	public String pausestype;



	/**
	 * 协议头长度
	 */
	public String headlength;



	/**
	 * 记录上次正常通话音量大小
	 */
	public String lastreading;

	/**
	 * 调音量时UI交互提示
	 */
	public String streamVolumeflags;

	/**
	 * 声信号解码参数
	 */
	public String decodeprm;





	/**
	 * Leaves all twelve fields null.
	 */
	public PhoneParameter(){}

	/**
	 * Takes the same nine positional arguments as DBParameter's constructor, with headlength
	 * before pausestype and lastreading; playtime, streamVolumeflags and decodeprm stay null.
	 */
	public PhoneParameter(String modelnumber, String oSname, String sendspeed,
			String isSoundeffect, String inSampleF, String outSampleF,
			String headlength,String pausestype,String lastreading) {
		super();
		this.modelnumber = modelnumber;
		this.OSname = oSname;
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
		this.OSname = oSname;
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


	public void setStreamVolumeflags(String streamVolumeflags) {
		this.streamVolumeflags = streamVolumeflags;
	}

	@Override
	public String toString() {
		// Prints eleven label-value pairs with no separator between them, and decodeprm is not
		// part of the text; a null field prints as the text null.
		StringBuffer sb=new StringBuffer();
		sb.append("modelnumber:"+modelnumber).append("OSname:"+OSname)
		.append("sendspeed:"+sendspeed).append("isSoundeffect:"+isSoundeffect)
		.append("inSampleF:"+inSampleF).append("outSampleF"+outSampleF)
		.append("headlength :"+headlength).append("pausestype :"+pausestype)
		.append("lastreading :"+lastreading)
		.append("playtime:"+playtime)
		.append("streamVolumeflags:"+streamVolumeflags);
		return sb.toString();

	}

}
