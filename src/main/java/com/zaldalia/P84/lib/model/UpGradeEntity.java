/*
 * Holds the fields of a JSON upgrade reply and checks them against a SHA-1 digest. The constructor
 * parses at once. A code of "10000" fills the firmware, signature, version, digest, length and
 * file-hash fields, and most of them are Base64-decoded and passed through HexStr.bcd2Str. Any
 * other code fills only prompt and desc, as UTF-8 text. digestSHA then hashes the decoded
 * firmware, signature and version and compares the result with digest.
 */
package com.zaldalia.P84.lib.model;

import com.zaldalia.P84.lib.util.BASE64Code;
import com.zaldalia.P84.lib.util.DCCharUtils;
import com.zaldalia.P84.lib.util.Global;
import com.zaldalia.P84.lib.util.HexStr;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpGradeEntity {

	private String TAG = "UpGradeEntity";
	
	private String code = "";
	private String desc = "";
	private String prompt = "";
	
	private String encFirmwareData = "";
	private String signData = "";
	private String version = "";
	private String digest = "";
	private long dataLength;
	private String fileSHA1 = "";

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getEncFirmwareData() {
		return encFirmwareData;
	}

	public void setEncFirmwareData(String encFirmwareData) {
		this.encFirmwareData = encFirmwareData;
	}

	public String getSignData() {
		return signData;
	}

	public void setSignData(String signData) {
		this.signData = signData;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public long getDataLength() {
		return dataLength;
	}

	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}

	public String getFileSHA1() {
		return fileSHA1;
	}

	public void setFileSHA1(String fileSHA1) {
		this.fileSHA1 = fileSHA1;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	/**
	 * Any JSONException or other Exception raised while parsing is caught inside toJson, so fields
	 * it did not reach keep their empty defaults.
	 */
	public UpGradeEntity(String json) {
		toJson(json);
	}

	public void toJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// getString throws when "code" is absent, which ends parsing before any other field is
			// set.
			this.code = jsonObject.getString("code");
			if (!"10000".equals(this.code)) {
				// optString yields "" for a missing key, so an absent prompt or desc stays empty
				// and is not decoded.
				this.prompt = jsonObject.optString("prompt");
				if (!Global.isEmpty(this.prompt)) {
					this.prompt = new String(
							BASE64Code.decodeBase64(this.prompt), "UTF-8");
					DCCharUtils.showLogW(TAG, "prompt"+prompt);
				}
				this.desc = jsonObject.optString("desc");
				if (!Global.isEmpty(this.desc)) {
					this.desc = new String(
							BASE64Code.decodeBase64(this.desc), "UTF-8");
					DCCharUtils.showLogW(TAG, "desc"+desc);
				}
			} else {
				DCCharUtils.showLogW(TAG, this.code);
				// getString stops parsing at the first missing key, so fields read earlier keep
				// their decoded values and later ones keep their defaults.
				this.encFirmwareData = jsonObject.getString("encFirmwareData");
				if (!Global.isEmpty(this.encFirmwareData)) {
					this.encFirmwareData = HexStr.bcd2Str(BASE64Code
							.decodeBase64(this.encFirmwareData));
				}
				this.signData = jsonObject.getString("signData");
				if (!Global.isEmpty(this.signData)) {
					this.signData = HexStr.bcd2Str(BASE64Code
							.decodeBase64(this.signData));
				}
				this.version = jsonObject.getString("version");
				if (!Global.isEmpty(this.version)) {
					this.version = HexStr.bcd2Str(BASE64Code
							.decodeBase64(this.version));
				}
				// digest is stored as received, without Base64 decoding; digestSHA compares it,
				// ignoring case, with the text it computes.
				this.digest = jsonObject.getString("digest");
				
				this.dataLength = jsonObject.getLong("dataLength");
				
				this.fileSHA1 = jsonObject.getString("fileSHA1");
				if (!Global.isEmpty(this.fileSHA1)) {
					this.fileSHA1 = HexStr
							.bcd2Str(BASE64Code.decodeBase64(this.fileSHA1));
				}
				DCCharUtils.showLogW(TAG, this.code);
				DCCharUtils.showLogW(TAG, this.encFirmwareData);
				DCCharUtils.showLogW(TAG, this.signData);
				DCCharUtils.showLogW(TAG, this.version);
				DCCharUtils.showLogW(TAG, this.digest);
				DCCharUtils.showLogW(TAG, this.dataLength+"");
				DCCharUtils.showLogW(TAG, this.fileSHA1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

	// 校验方法
	public boolean digestSHA() {
		if (Global.isEmpty(digest)) {
			return false;
		} else {
			String strDigest = "";
			try {
				// Only these three fields, in this order, feed the hash; dataLength and fileSHA1
				// are not part of it, and changing the order changes the result.
				byte[] strs = HexStr.str2Bcd(encFirmwareData + signData + version);
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(strs);
				byte[] finals = md.digest();
				// If any step throws, strDigest stays "" and the comparison below returns false
				// for the non-empty digest.
				strDigest = HexStr.bcd2Str(finals);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return strDigest.toUpperCase().equals(digest.toUpperCase());
		}
	}

}
