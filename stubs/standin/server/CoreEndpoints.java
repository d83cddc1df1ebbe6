// Stands in for the merchant server (which can't be had): work key, login, sign-in, session and
// the status endpoints the main screen and the user tab call.
package standin.server;

import static standin.server.MerchantServer.fail;
import static standin.server.MerchantServer.obj;
import static standin.server.MerchantServer.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import standin.server.MerchantServer.Access;
import standin.server.MerchantServer.Call;

final class CoreEndpoints {
    /** What /environmentalSafety.action names for each risk flag the app reports. */
    private static final String[][] RISKS = {{"Root", "已被root"}, {"Emulator", "运行在模拟器中"},
            {"Xposed", "安装了Xposed框架"}, {"Debug", "处于调试状态"}, {"Networkinsecurity", "连接了不安全的网络"},
            {"Signature", "安装包签名不符"}};

    private final MerchantServer server;
    private final Store store;

    CoreEndpoints(MerchantServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.route("/getWorkKey.action", Access.OPEN, this::getWorkKey);
        server.route("/getFirstPage.action", Access.OPEN, this::getFirstPage);
        server.route("/login.action", Access.SIGNED, this::login);
        server.route("/signin.action", Access.LOGIN, this::signin);
        server.route("/heartBeat.action", Access.LOGIN, c -> ok());
        server.route("/downloadFinished.action", Access.LOGIN, c -> ok());
        server.route("/logout.action", Access.LOGIN, this::logout);
        server.route("/queryBindCreditCard.action", Access.LOGIN, this::queryBindCreditCard);
        server.route("/getFee.action", Access.LOGIN, this::getFee);
        server.route("/environmentalSafety.action", Access.LOGIN, this::environmentalSafety);
        server.route("/authStatus.action", Access.LOGIN, this::authStatus);
        server.route("/checkIsDredgeMachine.action", Access.LOGIN, this::checkIsDredgeMachine);
        server.route("/getLeaguerInfo.action", Access.LOGIN, this::getLeaguerInfo);
        server.route("/getDiscountAccount.action", Access.LOGIN, this::getDiscountAccount);
        server.route("/userInfo.action", Access.LOGIN, this::userInfo);
        server.route("/message.action", Access.LOGIN, this::message);
    }

    /** Checks the pair signature, hands out a fresh key under the client's RSA key. */
    private Object getWorkKey(Call c) throws Exception {
        String nonce = c.header("NorlemexCaNonce");
        String ts = c.header("NorlemexCaTimestamp");
        String device = c.header("NorlemexCaDevice");
        String sign = c.header("NorlemexCaSignature");
        if (nonce == null || ts == null || device == null || sign == null
                || !sign.equalsIgnoreCase(Crypto.hash(nonce + ts + "zft"))) {
            return fail("SIGN_ERROR", "签名错误");
        }
        Store.Session s = new Store.Session();
        s.token = device;
        s.signKey = Crypto.randomText(16);
        store.sessions.put(device, s);
        return ok("signKey", Crypto.rsaEncrypt(s.signKey, server.clientKey()), "serverTime", System.currentTimeMillis());
    }

    /** The home page set up on the server; lists only when the app's version is not the current one. */
    private Object getFirstPage(Call c) {
        if (store.homePageVersion.equals(c.param("pageVersion", "0"))) {
            return ok("pageVersion", store.homePageVersion);
        }
        return ok("pageVersion", store.homePageVersion, "common", store.homeCommon, "quick", store.homeQuick,
                "banner", store.homeBanner);
    }

    private Object login(Call c) {
        Store.User u = store.users.get(c.param("loginName", ""));
        if (u == null) {
            return fail("USER_NOT_EXIST", "该手机号尚未注册");
        }
        if (u.locked) {
            return fail("user_locked", "密码错误次数过多，账户已锁定，请找回密码");
        }
        boolean byPassword = "pwd".equals(c.param("type", "pwd"));
        if (byPassword) {
            if (!u.password.equals(c.param("password"))) {
                if (++u.wrongPasswords >= 5) {
                    u.locked = true;
                    return fail("user_locked", "密码错误次数过多，账户已锁定，请找回密码");
                }
                return fail("password_not_correct", "登录密码错误，您还可以尝试" + (5 - u.wrongPasswords) + "次");
            }
        } else if (u.loginToken == null || !u.loginToken.equals(c.param("tokenPwd"))) {
            return fail("NO_LOGIN_TOKEN", "登录信息已失效，请使用密码登录");
        }
        if (u.highRisk) {
            return fail("highLogin", "您在新的环境登录，请先完成安全验证");
        }
        u.wrongPasswords = 0;
        for (Store.Session other : store.sessions.values()) {
            if (other.user == u && other != c.session) {
                store.sessions.remove(other.token);
                store.replacedTokens.add(other.token);
            }
        }
        c.session.user = u;
        c.session.signedIn = false;
        if (u.loginToken == null) {
            u.loginToken = Crypto.randomText(32);
        }
        Map<String, Object> res = ok("isMobileMerchant", u.reader != null, "loginToken", c.enc(u.loginToken),
                "isPosMerchant", u.isPosMerchant, "posStatus", u.posStatus, "strokeNumber", u.sales.size(),
                "name", u.name, "identityCard", c.enc(u.idNumber));
        // the QR-code channels (WeChat, Alipay) are open once the merchant's application has gone through
        int qrOpen = "1".equals(u.authData.get("qrOpen")) ? 1 : 0;
        res.put("wechatStatus", qrOpen);
        res.put("aliStatus", qrOpen);
        if (byPassword && isSimple(u.password)) {
            res.put("respCode", "pwdSimple");
            res.put("respPwdMsg", "您的登录密码过于简单，请尽快修改");
        }
        return res;
    }

    /** Six or more of one digit, or a run of consecutive digits. */
    static boolean isSimple(String pwd) {
        boolean same = true;
        boolean up = true;
        boolean down = true;
        for (int i = 1; i < pwd.length(); i++) {
            int d = pwd.charAt(i) - pwd.charAt(i - 1);
            same &= d == 0;
            up &= d == 1;
            down &= d == -1;
        }
        return pwd.length() < 6 || same || up || down;
    }

    /** Device sign-in: fresh PIN/MAC/track keys for the bound reader under its master key, and the user's state. */
    private Object signin(Call c) {
        Store.User u = c.user;
        Store.Reader r = u.reader;
        if (r == null) {
            return fail("DEVICE_NOT_BIND", "您还未绑定刷卡器，请先绑定");
        }
        byte[] tmk = Crypto.unhex(r.masterKey);
        // One work key with its check value (keyValue 32 hex, checkValue 8 hex): the readers' drivers
        // take the 20 bytes keyValue + checkValue as one key and load it as PIN, MAC and track key.
        String factoryKey = store.readerWorkKeys.get(r.ksnNo);
        r.pinKey = factoryKey != null ? Crypto.unhex(factoryKey) : Crypto.randomBytes(16);
        r.macKey = r.pinKey;
        r.trackKey = r.pinKey;
        String keyValue = Crypto.hex(Crypto.des3(Cipher.ENCRYPT_MODE, tmk, r.pinKey));
        String checkValue = Crypto.hex(Crypto.kcv(r.pinKey));
        // the key a PIN typed in the app goes under (PasswordHandler: AES of the PIN digits)
        r.appPinKey = Crypto.randomText(16);
        c.session.signedIn = true;
        boolean needUpdateIC = !r.icParamsLoaded;
        r.icParamsLoaded = true;
        Map<String, Object> t1 = obj("T1AuthFirstPass", u.t1Status.equals("1111") ? 1 : 0, "name", u.name,
                "feeRate", u.feeRate, "identityCard", c.enc(u.idNumber), "status", u.t1Status);
        for (String k : new String[]{"realReason", "merchantReason", "accountReason", "signatureReason"}) {
            t1.put(k, u.reasons.getOrDefault(k, ""));
        }
        long day = 24L * 3600 * 1000;
        long midnight = System.currentTimeMillis() / day * day;
        Map<String, Object> d0 = obj("isMerchantD0", u.isMerchantD0, "startTime", midnight + 1000L * 3600,
                "endTime", midnight + 1000L * 3600 * 15, "isHoliday", false, "d0SecondFeeRate", u.d0FeeRate,
                "d0SecondMinSettleAmount", 10000L,
                "info", obj("merchantTradeStatus", u.d0Status.charAt(0) - '0', "accountD0Status", u.d0Status.charAt(1) - '0',
                        "failReason", obj("2", u.reasons.getOrDefault("handIdCardReason", ""), "3", u.reasons.getOrDefault("d0AccountReason", "")),
                        "merchantFeeRate", u.feeRate, "merchantAddFeeRate", u.d0FeeRate));
        return ok("functionDisabled", new ArrayList<String>(), "traceNo", r.traceNo, "agencyTrade", u.isMerchantD0,
                "model", r.model, "needUpdateIC", needUpdateIC, "quick", false,
                "device", obj("isBluetooth", r.bluetooth, "ksnNo", r.ksnNo, "pinKeyType", "AES", "pinKeyValue", r.appPinKey,
                        "keyValue", keyValue, "checkValue", checkValue, "macAddress", r.macAddress == null ? "" : r.macAddress),
                "businessT1", obj("info", t1), "businessD0", d0,
                "ICkey", obj("aids", icAids(), "rids", icRids()),
                "perfectBill", true, "perfectBillBlackStatus", u.perfectBillBlackStatus);
    }

    /** The UnionPay application ids the reader's EMV kernel is loaded with. */
    private static Map<String, Object> icAids() {
        Map<String, Object> m = new LinkedHashMap<>();
        String[] aids = {"A000000333010101", "A000000333010102", "A000000333010103"};
        for (int i = 0; i < aids.length; i++) {
            m.put(String.valueOf(i + 1), "9F0608" + aids[i] + "DF0101009F08020020DF1105D84000A800DF1205D84004F800"
                    + "DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101");
        }
        return m;
    }

    /** The issuer public key of the server's test CA (index 01). */
    private static Map<String, Object> icRids() {
        java.security.MessageDigest md;
        StringBuilder modulus = new StringBuilder();
        try {
            md = java.security.MessageDigest.getInstance("SHA-256");
            for (int i = 0; modulus.length() < 256; i++) {
                modulus.append(Crypto.hex(md.digest(("standin-ca-" + i).getBytes("UTF-8"))));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return obj("1", "9F0605A0000003339F220101DF050420301231DF060101DF070101DF028180" + modulus.substring(0, 256)
                + "DF040103");
    }

    private Object logout(Call c) {
        store.sessions.remove(c.session.token);
        return ok();
    }

    private Object queryBindCreditCard(Call c) {
        boolean bound = false;
        for (Store.Card card : c.user.cards) {
            bound |= card.self && "贷记卡".equals(card.cardType);
        }
        return ok("status", bound || c.user.creditCardBound);
    }

    private Object getFee(Call c) {
        Store.User u = c.user;
        boolean vip = "open".equals(u.leaguerStatus);
        return ok("tnMerchantCreditFee", u.feeRate, "d0MerchantCreditFee", u.d0FeeRate, "d0MerchantCreditParams", 5000000L,
                "discountAvailableAmout", u.discountAvailable(), "tnLeaguerCreditFee", vip ? "0.38" : u.feeRate,
                "d0LeaguerCreditFee", vip ? "0" : u.d0FeeRate, "leaguerCreditStatus", u.leaguerStatus,
                "discountEffectEndTime", u.vipEndTime == null ? "" : u.vipEndTime, "accountStatus", u.discountStatus());
    }

    /** Records the risk flags; the answer names each risk found. */
    private Object environmentalSafety(Call c) {
        String code = c.param("code", "");
        store.riskReports.add(new String[]{c.user.loginName, code});
        StringBuilder found = new StringBuilder();
        for (String[] risk : RISKS) {
            if (code.toLowerCase().contains(risk[0].toLowerCase())) {
                found.append(found.length() == 0 ? "" : "、").append(risk[1]);
            }
        }
        if (found.length() == 0) {
            return fail("SAFE", "未发现风险");
        }
        Map<String, Object> res = ok();
        res.put("respMsg", "检测到您的手机" + found + "，为保障资金安全，请在安全的环境中使用");
        return res;
    }

    private Object authStatus(Call c) {
        Store.User u = c.user;
        return ok("status", u.t1Status, "merchantReason", u.reasons.getOrDefault("merchantReason", ""),
                "realReason", u.reasons.getOrDefault("realReason", ""), "accountReason", u.reasons.getOrDefault("accountReason", ""),
                "signatureReason", u.reasons.getOrDefault("signatureReason", ""), "isMerchantD0", u.isMerchantD0,
                "op_type", u.opType);
    }

    private Object checkIsDredgeMachine(Call c) {
        Store.Reader r = c.user.reader;
        boolean paidRecord = false;
        for (Store.Sale s : c.user.sales) {
            paidRecord |= "pledge".equals(s.transType) && "success".equals(s.status);
        }
        // isNaamMoney: the 0-yuan machine is opened (its deposit paid); the app opens the deposit page while it is false
        return ok("campaignNo", "lygj_mpos", "isNaamMoney", r != null && r.pledgePaid, "isExistNaamRecord", paidRecord,
                "cashPledge", String.valueOf(PayEndpoints.CASH_PLEDGE), "awardMoney", String.valueOf(PayEndpoints.CASH_PLEDGE),
                "isActivityEnd", false);
    }

    private Object getLeaguerInfo(Call c) {
        Store.User u = c.user;
        return ok("leaguerStatus", u.leaguerStatus,
                "leaguer", obj("name", "月度会员", "price", 9900L, "effectDay", "30", "leaguerCode", "VIP30",
                        "payStartTime", "00:00", "payEndTime", "23:59", "payType", "bankCardPay,quickPay,unionPay", "remark", "会员期内刷卡费率0.38%",
                        "d0LeaguerFee", "0"),
                "userEffectStartTime", u.vipStartTime == null ? "" : u.vipStartTime,
                "userEffectEndTime", u.vipEndTime == null ? "" : u.vipEndTime);
    }

    private Object getDiscountAccount(Call c) {
        Store.User u = c.user;
        return ok("accountStatus", u.discountStatus(), "availableAmout", u.discountAvailable(),
                "effectStartTime", u.vipStartTime == null ? "" : u.vipStartTime,
                "effectEndTime", u.vipEndTime == null ? "" : u.vipEndTime, "isEffect", u.discountAvailable() > 0);
    }

    private Object userInfo(Call c) {
        Store.User u = c.user;
        return ok("userId", u.loginName, "merchantNo", u.merchantNo, "agencyName", "直营", "agencySort", "1",
                "appVersion", c.param("appVersion", ""));
    }

    /** Unread count and messages; with messageId the message is marked read. */
    private Object message(Call c) {
        List<Store.Message> list = c.user.messages;
        String id = c.param("messageId");
        List<Map<String, Object>> body = new ArrayList<>();
        int unread = 0;
        synchronized (list) {
            for (Store.Message m : list) {
                if (m.id.equals(id)) {
                    m.read = true;
                }
                unread += m.read ? 0 : 1;
                body.add(obj("newsId", m.id, "newsType", m.newsType, "title", m.title, "content", m.content,
                        "createTimeStr", m.time, "isRead", m.read ? 1 : 0, "linkText", m.linkText, "linkAddress", m.linkAddress));
            }
        }
        if (id != null && !list.stream().anyMatch(m -> m.id.equals(id))) {
            return fail("MESSAGE_NOT_FOUND", "消息不存在");
        }
        Map<String, Object> res = ok("head", obj("unReadCount", unread));
        if (id != null || "true".equals(c.param("detail"))) {
            res.put("body", body);
        }
        return res;
    }
}
