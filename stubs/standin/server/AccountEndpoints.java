// Stands in for the merchant server (which can't be had): registration, SMS and image codes,
// passwords, gesture check, discounts and the update file with its APK.
package standin.server;

import static standin.server.MerchantServer.fail;
import static standin.server.MerchantServer.obj;
import static standin.server.MerchantServer.ok;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.MerchantServer.Access;
import standin.server.MerchantServer.Call;

final class AccountEndpoints {
    static final String PACKAGE = "com.norlemex.android.swiper";

    private final MerchantServer server;
    private final Store store;

    AccountEndpoints(MerchantServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.route("/sendMobileMessage.action", Access.SIGNED, this::sendMobileMessage);
        server.route("/getImageCode.action", Access.SIGNED, this::getImageCode);
        server.route("/checkImageCodeAndPhoneMessage.action", Access.SIGNED, this::checkImageAndSms);
        server.route("/register.action", Access.SIGNED, this::register);
        server.route("/forgetPassword.action", Access.SIGNED, this::forgetPassword);
        server.route("/resetPassword.action", Access.LOGIN, this::resetPassword);
        server.route("/changeGesture.action", Access.LOGIN, this::changeGesture);
        server.route("/getDiscountList.action", Access.LOGIN, this::getDiscountList);
        server.route("/version/ws2_version.txt", Access.OPEN, this::versionFile);
        server.route("/update/version/ws2_version.txt", Access.OPEN, this::versionFile);
        server.route("/download/swiper.apk", Access.OPEN,
                c -> new MerchantServer.Raw(200, "application/vnd.android.package-archive", store.latestApk));
    }

    /** A code the server sent by SMS: kept per mobile and purpose, and in the outbox. */
    private Object sendMobileMessage(Call c) {
        String mobile = c.param("mobile", "");
        String type = c.param("type", "");
        if (!mobile.matches("1\\d{10}")) {
            return fail("PARAM_ERROR", "请输入正确的手机号码");
        }
        boolean known = store.users.containsKey(mobile);
        if ("registe".equals(type) && known) {
            return fail("USER_EXIST", "该手机号已注册，请直接登录");
        }
        if (!"registe".equals(type) && !known) {
            return fail("USER_NOT_EXIST", "该手机号尚未注册");
        }
        if ("imageCode".equals(type) && !c.param("imageCode", "").equalsIgnoreCase(store.imageCodes.get(mobile))) {
            return fail("IMAGE_CODE_ERROR", "图形验证码错误");
        }
        String code = Crypto.randomDigits(6);
        store.smsCodes.put(mobile + "/" + type, code);
        store.smsOutbox.add(new String[]{mobile, "您的验证码是" + code + "，请勿泄露给他人。"});
        return ok();
    }

    private boolean smsMatches(String mobile, String type, String code) {
        return code != null && code.equals(store.smsCodes.get(mobile + "/" + type));
    }

    private Object getImageCode(Call c) {
        String code = Crypto.randomText(4);
        store.imageCodes.put(c.param("mobile", ""), code);
        return ok("imageCode", code);
    }

    /** High-risk login check: both codes right clears the flag, so the login goes on. */
    private Object checkImageAndSms(Call c) {
        String mobile = c.param("mobile", "");
        Store.User u = store.users.get(mobile);
        if (u == null) {
            return fail("USER_NOT_EXIST", "该手机号尚未注册");
        }
        if (!c.param("imageCode", "").equalsIgnoreCase(store.imageCodes.get(mobile))) {
            return fail("IMAGE_CODE_ERROR", "图形验证码错误");
        }
        if (!smsMatches(mobile, "imageCode", c.param("verificateCode"))) {
            return fail("SMS_CODE_ERROR", "短信验证码错误");
        }
        store.imageCodes.remove(mobile);
        store.smsCodes.remove(mobile + "/imageCode");
        u.highRisk = false;
        return ok();
    }

    private Object register(Call c) {
        String mobile = c.param("mobile", "");
        if (store.users.containsKey(mobile)) {
            return fail("USER_EXIST", "该手机号已注册，请直接登录");
        }
        if (!smsMatches(mobile, "registe", c.param("idCode"))) {
            return fail("SMS_CODE_ERROR", "短信验证码错误");
        }
        String password = c.param("password", "");
        if (password.length() < 6) {
            return fail("PARAM_ERROR", "密码长度不能少于6位");
        }
        store.smsCodes.remove(mobile + "/registe");
        Store.User u = server.registerUser(mobile, password, "", null);
        u.t1Status = "0000";
        return ok();
    }

    /** Step one checks the SMS code (isMerchant: the ID number is asked next); step two sets the password. */
    private Object forgetPassword(Call c) {
        String mobile = c.param("mobile", "");
        Store.User u = store.users.get(mobile);
        if (u == null) {
            return fail("USER_NOT_EXIST", "该手机号尚未注册");
        }
        if (!smsMatches(mobile, "forget", c.param("idCode"))) {
            return fail("SMS_CODE_ERROR", "短信验证码错误");
        }
        boolean merchant = u.idNumber != null && !u.idNumber.isEmpty();
        String password = c.param("password");
        if (password == null) {
            return ok("isMerchant", merchant);
        }
        if (merchant && !u.idNumber.equalsIgnoreCase(c.param("idNumber", ""))) {
            return fail("ID_NUMBER_ERROR", "身份证号码与注册信息不符");
        }
        store.smsCodes.remove(mobile + "/forget");
        setPassword(u, password);
        return ok("isMerchant", merchant);
    }

    private void setPassword(Store.User u, String password) {
        u.password = password;
        u.locked = false;
        u.wrongPasswords = 0;
        u.loginToken = null;
    }

    private Object resetPassword(Call c) {
        Store.User u = c.user;
        if (!u.password.equals(c.param("oldPassword"))) {
            return fail("password_not_correct", "原密码错误");
        }
        String password = c.param("password", "");
        if (!password.equals(c.param("confirmPassword"))) {
            return fail("PARAM_ERROR", "两次输入的新密码不一致");
        }
        if (password.equals(u.password)) {
            return fail("PARAM_ERROR", "新密码不能与原密码相同");
        }
        setPassword(u, password);
        return ok();
    }

    /**
     * Checks the login password before the gesture or fingerprint setting changes. The session names
     * the user; mobile is the name in the app's local (encrypted) form, which only the app reads.
     */
    private Object changeGesture(Call c) {
        if (c.param("mobile", "").isEmpty()) {
            return fail("PARAM_ERROR", "参数错误");
        }
        if (!c.user.password.equals(c.param("password"))) {
            return fail("password_not_correct", "登录密码错误");
        }
        return ok();
    }

    private Object getDiscountList(Call c) {
        List<String[]> all = c.user.discounts;
        int page = Integer.parseInt(c.param("pageNum", "1"));
        int size = Integer.parseInt(c.param("pageSize", "10"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            String[] d = all.get(i);
            list.add(obj("payType", d[0], "amount", Long.parseLong(d[1]), "createTme", d[2], "merchantNo", c.user.merchantNo,
                    "merchantName", c.user.merchantName, "remark", d.length > 3 ? d[3] : ""));
        }
        return ok("totalRecords", all.size(), "list", list);
    }

    /** UpdateChecker's lines: package, latest version, download URL, "ext:" tip, forced version. */
    private Object versionFile(Call c) {
        String text = PACKAGE + "\n" + store.latestVersion + "\n" + server.baseUrl() + "/download/swiper.apk\n"
                + "ext:" + store.latestVersionDesc + "\n" + store.forceVersion + "\n";
        return new MerchantServer.Raw(200, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
