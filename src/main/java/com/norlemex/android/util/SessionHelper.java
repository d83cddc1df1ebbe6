/*
 * Copies login and sign-in responses into the current Session2 and turns per-item review status
 * digits into AuthStatus values. saveSession runs after login. handleSignResult runs after
 * sign-in: it stores device keys, configures the matching DeviceType and creates the connection
 * handler. saveAuthStatus writes the single statuses, and refreshOverallState then sums them into
 * the t1/d0 flags that MerchantState.fetchStatus reads to choose a user-centre state. logout tears
 * down the connection handler and, when a session exists, ends it on the server.
 */
package com.norlemex.android.util;

import android.widget.Toast;

import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.events.NoOpEventListeners;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.connection.ConnectHandlerFactory;
import com.norlemex.config.DeviceType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class SessionHelper {

	/**
	 * A four-character T1 status string fills indexes 0 to 3. A two-character D0 string fills
	 * indexes 4 and 5, so the order of these keys must match the server's digit order.
	 */
	public static String[] STATUS_KEYS = new String[] { "realStatus", //
	        "merchantStatus", "accountStatus", "signatureStatus", //
	        "merchantTradeStatus", "accountD0Status" //
	};

	/**
	 * 认证审核状态
	 */
	public enum AuthStatus {
		/* 表示：从未提交过，需要提交 */
		UNSUBMIT,
		/* 表示：提交但审核中，需要等待 */
		SUBMITTED,
		/* 表示：提交并通过，不需要操作 */
		VERIFIED,
		/* 表示：提交并失败，需要重新提交 */
		INVALID,
		/* 表示：冻结中，需要放开 */
		SUSPEND;

		public static AuthStatus parseAt(String merchantStatus, int index) {
			if (merchantStatus == null || merchantStatus.length() <= index) {
				throw new IllegalArgumentException("Status format wrong for " + merchantStatus);
			}
			// The digit order differs from the enum order: '1' is VERIFIED and '3' is SUBMITTED.
			// For example, "1032" at indexes 0 to 3 gives VERIFIED, UNSUBMIT, SUBMITTED, INVALID.
			switch (merchantStatus.charAt(index)) {
				case '0': {
					return UNSUBMIT;
				}
				case '1': {
					return VERIFIED;
				}
				case '2': {
					return INVALID;
				}
				case '3': {
					return SUBMITTED;
				}
				case '4': {
					return SUSPEND;
				}
				default: {
					throw new IllegalArgumentException("Status unkown for " + merchantStatus + " (parseAt)");
				}
			}
		}

		/**
		 * Inverse of parseAt: it returns the digit value that parseAt maps to the given status,
		 * for example SUBMITTED gives 3.
		 */
		public static int indexOf(AuthStatus authStatus) {
			if (authStatus == null) {
				throw new IllegalArgumentException("Status format wrong for " + authStatus);
			}
			switch (authStatus) {
				case UNSUBMIT: {
					return 0;
				}
				case VERIFIED: {
					return 1;
				}
				case INVALID: {
					return 2;
				}
				case SUBMITTED: {
					return 3;
				}
				case SUSPEND: {
					return 4;
				}
				default: {
					throw new IllegalArgumentException("Status unkown for " + authStatus + " (indexOf)");
				}
			}
		}

	}

	/**
	 * POS 用户中心状态枚举
	 * 
	 */
	public static enum MerchantState {
		/**
		 * 未登录状态
		 */
		LOG_OUT,

		/**
		 * 未绑定商户
		 */
		NOT_BIND,

		/**
		 * 从未开通过T1
		 */
		T1_NEVER_STARTED,

		/**
		 * T1开通中
		 */
		T1_NOT_FINISHED,

		/**
		 * 从未开通过D0
		 */
		D0_NEVER_STARTED,

		/**
		 * D0开通中
		 */
		D0_NOT_FINISHED,

		/**
		 * D0已经开通
		 */
		D0_PASSED;

		public static MerchantState fetchStatus(BaseActivity activity) {
			final MerchantState state;
			Session2 session = activity.getSession();
			if (session == null) {
				activity.onSessionLost();
				state = LOG_OUT;
				return state;
			}
			// opType 2 goes straight to D0_PASSED without looking at any of the other flags.
			if (session.getInt(IntentKeys.opTypeKey, 0) == 2) {
				state = D0_PASSED;
			} else {
				if (!session.getBoolean("isMobileMerchant", false)) {// 未绑定商户
					state = NOT_BIND;
				} else if (session.getBoolean("t1AllUnsubmit", true)) {// 从未开通过T1
					state = T1_NEVER_STARTED;
				} else if (!session.getBoolean("t1AllPassed", false)) {// T1开通中
					state = T1_NOT_FINISHED;
				} else if (session.getBoolean("d0AllUnsubmit", true)) {// 从未开通过D0
					state = D0_NEVER_STARTED;
				} else if (!session.getBoolean("d0AllPassed", false)) {// D0开通中
					state = D0_NOT_FINISHED;
				} else {// D0已通过
					state = D0_PASSED;
				}
			}

			return state;
		}
	}

	public static void saveSession(ApiResponse response, MainApp mApp, String username) {
		// 统计事件-----用户登录
		StatisticsHelper.onProfileSignIn(username);

		// Every field is read straight from response.data. loginToken is decrypted by AesCipher
		// and then passed through CryptoUtils.encode before it is stored as pass.
		JsonObjectWrapper data = response.data;
		Session2 session = mApp.getCurrentUser();

		session.setAttribute("isMobileMerchant", data.getBoolean("isMobileMerchant")); // 是否为商户？
			session.setAttribute("username", username); //登录账号
			session.setAttribute("pass", CryptoUtils.encode(AesCipher.decrypt(data.getString("loginToken"))));
			session.setAttribute("isPosMerchant", data.getBoolean("isPosMerchant"));
			NorlemexLog.info("POS", "SESSION_POS_STATUS:" + data.getInt("posStatus"));
			session.setAttribute("posStatus", data.getInt("posStatus")); //POS 状态
			NorlemexLog.info("POS", "session:" + session.getInt("posStatus", -1));
			session.setAttribute("strokeNumber", data.getInt("strokeNumber"));
			session.setAttribute("wechatStatus", data.getInt("wechatStatus")); //微信收款状态
			session.setAttribute("aliStatus", data.getInt("aliStatus")); //支付宝收款状态
			session.setAttribute("name", data.getString("name")); //名称
			session.setAttribute("identityCard", AesCipher.decrypt(data.getString("identityCard"))); //身份证号码
			NorlemexLog.info("POS", "SESSION_ID_NUMBER set:" + (session.getString("identityCard") != null));

			session.setAttribute("userloaclname", CryptoUtils.encode(username)); //本地登陆账号
	}

	public static boolean handleSignResult(ApiResponse response, MainApp mApp, BaseActivity activity, final Runnable onSuccess,
	        final Runnable onFailure) {
		// Same as the full overload with isPay set to false.
		return handleSignResult(response, mApp, activity, onSuccess, onFailure, false);
	}

	/**
	 * 处理签到结果
	 */
	public static boolean handleSignResult(ApiResponse response, MainApp mApp, BaseActivity activity, final Runnable onSuccess,
	        final Runnable onFailure, boolean isPay){
		JsonObjectWrapper data = response.data;
		Session2 session = mApp.getCurrentUser();

		// Every path in this method returns false. A missing session calls onSessionLost before
		// anything is written.
		if (session == null) {
			activity.onSessionLost();
			return false;
		}

		JsonArrayWrapper array = data.getArray("functionDisabled");
		if (array != null) {
			int len = array.length();
			if (len >= 1) {
				// 按字符串自然顺序比较，相等时返回0
				TreeSet<String> strings = new TreeSet<String>(new Comparator<Object>() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareStrings((String) lhs, (String) rhs);
					}

					public int compareStrings(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});
				for (int i = 0; i < len; i++) {
					// Each disabled function name gets the .action suffix, for example withdraw
					// becomes withdraw.action.
					strings.add(array.getString(i) + ".action");
				}
				session.setAttribute("functionDisabled", strings);
				NorlemexLog.error("xsw", "strings:" + strings);
			}
		}

		session.setAttribute("reqNo", data.getInt("traceNo"));
		session.setAttribute("isSigned", true);

		boolean needPop = data.getBoolean("agencyTrade");
		session.setAttribute("agencyTrade", needPop);

		String model = data.getString("model");// 机型（名字）
		boolean needUpdateIC = data.getBoolean("needUpdateIC");
		session.setAttribute("quick", data.getBoolean("quick"));
		NorlemexLog.error("xsw", "签到解析字段  是否要弹窗:" + needPop);

		// 根据机型的名字获取机型代码

		int deviceType = MposConfigLoader.getDeviceTypeByModel(mApp, model); //通过设备名称 获取设备类型
		// By this point reqNo, isSigned, agencyTrade and quick are already in the session; the
		// remaining device and status data is not written.
		if (deviceType == 0) {// 未知设备类型
			Toast.makeText(mApp, "未知设备类型错误!", Toast.LENGTH_LONG).show();
			activity.onSessionLost();
			return false;
		}
		DeviceType dt = DeviceType.fromType(deviceType); //根据设备代码 获取设备类型类

		session.setAttribute("deviceType", deviceType); //保存设备类型

		JsonObjectWrapper device = data.getChild("device");

		boolean bluetooth = false;
		String macAddress = "";

		bluetooth = device.getBoolean("isBluetooth"); //是否为蓝牙设备
		String sn = device.getString("ksnNo");

		session.setAttribute("ksnNo", sn);

		String workkey = "";

		// Type 4 stores only the pin key and leaves workkey empty. Types 5, 6, 7, 8 and 10 store
		// both. Every other type only builds workkey.
		if (deviceType == 4) {
			String pinkeytype = device.getString("pinKeyType");
			String pin = device.getString("pinKeyValue");
			PasswordHandler.setKeys(pin, pinkeytype);
		} else if (deviceType == 5//
		        || deviceType == 6	 //
		        || deviceType == 7//
		        || deviceType == 8//
		        || deviceType == 10){
			String pinkeytype = device.getString("pinKeyType");
			String pin = device.getString("pinKeyValue");
			String keyValue = device.getString("keyValue");
			String checkValue = device.getString("checkValue");
			// The work key is keyValue followed by checkValue, so "AB" and "CD" give "ABCD".
			workkey = keyValue + checkValue;
			PasswordHandler.setKeys(pin, pinkeytype);
		} else {
			String keyValue = device.getString("keyValue");
			String checkValue = device.getString("checkValue");
			workkey = keyValue + checkValue;
		}

		NorlemexLog.info("xsw", "workkey：" + workkey.length());
		if (bluetooth) {
			macAddress = device.getString("macAddress");
			// Locale.US keeps the upper-casing the same whatever the device language is.
			// Non-Bluetooth devices keep an empty address.
			macAddress = macAddress.toUpperCase(Locale.US);
		}
		NorlemexLog.info("POS", "amcAddress:" + macAddress);
		JsonObjectWrapper t1 = data.getChild("businessT1").getChild("info");
		// 根据信息保存
		int t1AuthHasPassed = t1.getInt("T1AuthFirstPass");
		NorlemexLog.error("xsw", "POS t1AuthHasPassed:" + t1AuthHasPassed);
		session.setAttribute("T1AuthFirstPass", t1AuthHasPassed);
		session.setAttribute("name", t1.getString("name"));
		session.setAttribute("feeRate", t1.getString("feeRate"));
		session.setAttribute("identityCard", AesCipher.decrypt(t1.getString("identityCard")));
		String t1Status = t1.getString("status");
		NorlemexLog.info("POS", t1Status);
		// t1Status is expected to have four digits so that saveAuthStatus fills the T1 keys. A
		// digit outside 0 to 4 throws there.
		saveAuthStatus(activity, t1Status);
		NorlemexLog.info("xsw", "签到成功-------T1状态：" + t1Status);
		if (t1Status.contains("0")) {
			// The flag is only ever set to true here, never cleared.
			session.setAttribute("t1HaveOneUnSubmit", true);
		}
		session.setAttribute("justIn", true);
		// Overwrites the feeRate string stored a few lines earlier with the raw value.
		session.setAttribute("feeRate", t1.getValue("feeRate"));
		String accountReason = t1.getString("accountReason");
		NorlemexLog.debug("xsw", "POS  session_account_reason:" + accountReason);
		session.setAttribute("realReason", t1.getString("realReason"));
		session.setAttribute("merchantReason", t1.getString("merchantReason"));
		session.setAttribute("accountReason", accountReason);
		session.setAttribute("signatureReason", t1.getString("signatureReason"));

		// The D0 section is only read when agencyTrade is true and the merchant is marked
		// isMerchantD0.
		if (needPop) {
			JsonObjectWrapper d0 = data.getChild("businessD0");
			if (d0.getBoolean("isMerchantD0")) {
				long d0StartTime = d0.getLong("startTime");
				long d0EndTime = d0.getLong("endTime");
				session.setAttribute("isHoliday", d0.getBoolean("isHoliday"));
				session.setAttribute("startTime", d0StartTime);
				session.setAttribute("endTime", d0EndTime);

				JsonObjectWrapper d0i = d0.getChild("info");

				final int merchantTradeStatus = d0i.getInt("merchantTradeStatus");
				final int accountD0Status = d0i.getInt("accountD0Status");
				// Two numbers are joined into a two-digit status string. For example, 1 and 3 give
				// "13", which stores VERIFIED and SUBMITTED under merchantTradeStatus and
				// accountD0Status.
				String merchantStatus = String.valueOf(merchantTradeStatus) + String.valueOf(accountD0Status);
				/* 保存审核状态 */
				saveAuthStatus(activity, merchantStatus);
				/* 保存原因 */
				JsonObjectWrapper failReason = d0i.getChild("failReason");
				if (failReason != null) {
					// The failure reasons are looked up under the keys "2" and "3" of failReason.
					String faceAUthReason = failReason.getString("2");
					String accountReason1 = failReason.getString("3");
					session.setAttribute("handIdCardReason", faceAUthReason);
					session.setAttribute("d0AccountReason", accountReason1);
				}
				session.setAttribute("merchantFeeRate", d0i.getString("merchantFeeRate"));
				session.setAttribute("merchantAddFeeRate", d0i.getString("merchantAddFeeRate"));
				session.setAttribute("d0SecondFeeRate", d0.getString("d0SecondFeeRate"));
				session.setAttribute("d0SecondMinSettleAmount", d0.getLong("d0SecondMinSettleAmount"));
			}
		}
		List<String> aidList = null;
		List<String> ridList = null;
		if (needUpdateIC) {
			JsonObjectWrapper ickey = data.getChild("ICkey");
			JsonObjectWrapper aids = ickey.getChild("aids");
			if (aids != null) {
				aidList = new ArrayList<String>();
				// AID and RID values are collected in the JSON key iteration order. Each array is
				// only passed to the DeviceType when its object was present.
				Iterator<?> it = aids.keys();
				while (it.hasNext()) {
					String key = it.next().toString();
					String value = aids.getString(key);
					NorlemexLog.info("POS", "AID key = " + key + " value = " + value);
					aidList.add(value);
				}
			}
			JsonObjectWrapper rids = ickey.getChild("rids");
			if (rids != null) {
				ridList = new ArrayList<String>();
				Iterator<?> it = rids.keys();
				while (it.hasNext()) {
					ridList.add(rids.getString(it.next().toString()));
				}
			}
			if (dt != null) {
				if (aidList != null) dt.setAids(aidList.toArray(new String[aidList.size()]));
				if (ridList != null) dt.setRids(ridList.toArray(new String[ridList.size()]));
			}
		}
		dt.setWorkKey(workkey);
		dt.setKsn(sn);
		// The handler is created with the Bluetooth flag, the upper-cased MAC address, the KSN,
		// the device type and isPay, after the work key and KSN have been set on the DeviceType.
		ConnectHandlerFactory.createHandler(bluetooth, macAddress, sn, deviceType, mApp, isPay);

		boolean perfectBill = data.getBoolean("perfectBill");
		boolean perfectBillBlackStatus = data.getBoolean("perfectBillBlackStatus");
		session.setAttribute("perfectBill", perfectBill);
		session.setAttribute("perfectBillBlackStatus", perfectBillBlackStatus);

		return false;
	}

	public static void logout(final MainApp mApp) {
		/* 统计事件-----登出 */
		StatisticsHelper.onProfileSignOff();

		Session2 session = mApp.getCurrentUser();
		// ConnectHandlerFactory.destroy runs in both branches.
		NorlemexLog.info("POS", "session : " + session);
		if (session == null) {
			ConnectHandlerFactory.destroy();
		} else {
			ConnectHandlerFactory.destroy();
			HttpRequest request = new HttpRequest("/logout.action", true);
			request.setCancelable2(false);
			request.setShowLoading(false);
			// The session id is read into the header before invalidate, so the logout call still
			// names the session that is being ended. The response is ignored through the no-op
			// listener.
			request.addHeader(MainApp.sessionHeaderName, session.getSessionId());

			session.invalidate();
			request.addCommonParams(mApp);
			request.execute(NoOpEventListeners.noOpListener);
		}
	}

	public static void saveAuthStatus(BaseActivity activity, String authStatus) {
		// Only a length of 2 switches to the D0 keys. Any other length starts at index 0.
		int length = authStatus.length();
		// 两位状态写入 STATUS_KEYS 的后两项
		int offset = 0;
		if (length == 2) {
			offset = 4;
		}

		final Session2 session = activity.getSession();
		if (session != null) {
			for (int i = 0; i < length; i++) {
				// An invalid digit throws partway through, which leaves the earlier keys written
				// and skips refreshOverallState.
				session.setAttribute(STATUS_KEYS[offset + i], AuthStatus.parseAt(authStatus, i));
				NorlemexLog.info("xsw", "本次 saveAuthStatusToSession 方法写入session里的键值对是：" + STATUS_KEYS[offset + i] + "----------"
				        + AuthStatus.parseAt(authStatus, i).toString());
			}
		} else {
			activity.onSessionLost();
			return;
		}

		// Runs only after every digit was stored, so the totals reflect the new statuses.
		refreshOverallState(length, activity);

	}

	/**
	 * 根据各项审核状态汇总 T1（4项）或 D0（2项）的总状态并写入session
	 */
	public static void refreshOverallState(final int length, BaseActivity activity) {
		int offset = 0;
		if (length == 2) {
			offset = 4;
		}

		final Session2 session = activity.getSession();
		if (session == null) {
			activity.onSessionLost();
			return;
		}
		boolean neverSubmitted = true;
		boolean allPassed = true;
		boolean allReviewing = true;

		for (int i = 0; i < length; i++) {
			// Missing keys count as UNSUBMIT through getAuthStatusAt.
			AuthStatus status = getAuthStatusAt(i, offset, activity);

			// Each flag starts true and becomes false as soon as one item has a different status,
			// so it ends true only when all items match. For example, VERIFIED, VERIFIED,
			// SUBMITTED, VERIFIED clears all three flags.
			if (!(neverSubmitted && status == AuthStatus.UNSUBMIT))
				neverSubmitted = false;

			if (!(allReviewing && status == AuthStatus.SUBMITTED)) {
				allReviewing = false;
			}

			if (!(allPassed && status == AuthStatus.VERIFIED))
				allPassed = false;
		}

		// Only lengths 4 and 2 store anything. Other lengths compute the flags but write nothing.
		if (length == 4) {
			session.setAttribute("t1AllUnsubmit", neverSubmitted);
			session.setAttribute("t1Reviewing", allReviewing);
			session.setAttribute("t1AllPassed", allPassed);
			NorlemexLog.info("xsw", "refreshOverallState===> T1StateChanged  allReviewing:" + allReviewing + "----allPassed:" + allPassed
			        + "----neverSubmitted:" + neverSubmitted);
		} else if (length == 2) {
			session.setAttribute("d0AllUnsubmit", neverSubmitted);
			session.setAttribute("d0Reviewing", allReviewing);
			session.setAttribute("d0AllPassed", allPassed);
			NorlemexLog.info("xsw", "写入DO总状态===> D0StateChanged  allReviewing:" + allReviewing + "----allPassed:" + allPassed
			        + "----neverSubmitted:" + neverSubmitted);
		}
	}

	/**
	 * 获得当前session_xxx_status
	 */

	public static AuthStatus getAuthStatusAt(int index, int offset, BaseActivity activity) {

		AuthStatus authStatus = null;
		Session2 session = activity.getSession();
		if (session == null) {
			activity.onSessionLost();
			return authStatus;
		}
		// Returns UNSUBMIT when the key was never stored. It returns null only when the session is
		// gone, after calling onSessionLost.
		authStatus = (AuthStatus) session.getAttribute(STATUS_KEYS[index + offset]);
		if (authStatus == null)
			return AuthStatus.UNSUBMIT;
		return authStatus;
	}

	public static void saveCampaignInfo(BaseActivity activity, ApiResponse response) {
		final Session2 session = activity.getSession();
		if (session == null) {
			activity.onSessionLost();
			return;
		}

		// A fixed campaign number is stored when the response has none.
		if (response.data.getString("campaignNo") != null) {
			session.setAttribute("campaignNo", response.data.getString("campaignNo"));
		} else {
			session.setAttribute("campaignNo", "lygj_mpos");
		}
		session.setAttribute("isNaamMoney", response.data.getBoolean("isNaamMoney"));
		session.setAttribute("isExistNaamRecord", response.data.getBoolean("isExistNaamRecord"));
		session.setAttribute("cashPledge", response.data.getString("cashPledge"));
		session.setAttribute("awardMoney", response.data.getString("awardMoney"));
		session.setAttribute("isActivityEnd", response.data.getBoolean("isActivityEnd"));
	}

}
