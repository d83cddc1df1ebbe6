// Stands in for the merchant server (which can't be had): merchant qualification (T+1 and D0 steps
// with their uploads and review states), banks, bank cards and the settlement card, and the pages.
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

final class AuthEndpoints {
    /** Banks the server settles with: code, name, logo index, card BIN prefixes. */
    static final String[][] BANKS = {{"ICBC", "中国工商银行", "1", "622202,622208,955880"},
            {"ABC", "中国农业银行", "2", "622848,622845,955998"}, {"BOC", "中国银行", "3", "621661,456351,601382"},
            {"CCB", "中国建设银行", "4", "621700,436742,622700"}, {"CMB", "招商银行", "5", "622588,621483,439225"},
            {"BOCOM", "交通银行", "6", "622260,622262,405512"}};
    /** T+1 step indexes in User.t1Status and D0 step indexes in User.d0Status. */
    static final int REAL = 0, MERCHANT = 1, ACCOUNT = 2, SIGNATURE = 3, HAND_ID = 0, D0_ACCOUNT = 1;

    private final MerchantServer server;
    private final Store store;

    AuthEndpoints(MerchantServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.route("/realNameAuthStatus.action", Access.LOGIN, this::realNameStatus);
        server.route("/realNameAuth.action", Access.LOGIN, this::realNameAuth);
        server.route("/merchantAuthStatus.action", Access.LOGIN, this::merchantStatus);
        server.route("/merchantAuth.action", Access.LOGIN, this::merchantAuth);
        server.route("/accountAuthStatus.action", Access.LOGIN, this::accountStatus);
        server.route("/accountAuth.action", Access.LOGIN, this::accountAuth);
        server.route("/signatureAuth.action", Access.LOGIN, c -> submit(c, true, SIGNATURE, "signature"));
        server.route("/dzAuthStatus.action", Access.LOGIN, this::dzAuthStatus);
        server.route("/handIdCardAuthStatus.action", Access.LOGIN, c -> ok("idCard", fileName(c.user, "idCard")));
        server.route("/handIdCardAuth.action", Access.LOGIN, c -> submit(c, false, HAND_ID, "idCard"));
        server.route("/dzAccountAuthStatus.action", Access.LOGIN, this::dzAccountStatus);
        server.route("/dzAccountAuth.action", Access.LOGIN, this::dzAccountAuth);
        server.route("/bankList.action", Access.LOGIN, this::bankList);
        server.route("/hdb/cardBin.action", Access.LOGIN, this::bankList);
        server.route("/hdb/cardBin", Access.LOGIN, this::bankList);
        server.route("/bankQuery.action", Access.LOGIN, this::bankQuery);
        server.route("/user/allowAccount.action", Access.LOGIN, this::allowAccount);
        server.route("/sendCustomerMessage.action", Access.LOGIN, this::sendCustomerMessage);
        server.route("/bindBankCard.action", Access.LOGIN, this::bindBankCard);
        server.route("/listBandCard.action", Access.LOGIN, this::listBandCard);
        server.route("/balanceCardManagement.action", Access.LOGIN, this::balanceCard);
        server.route("/replaceBalanceCard.action", Access.LOGIN, this::replaceBalanceCard);
        server.route("/showHtml.action", Access.OPEN, c -> page(c.param("html", "index.html")));
        server.route("/showProtocol.action", Access.OPEN, c -> page("protocol.html"));
        for (String html : new String[]{"/regular-info.html", "/current-info.html", "/tixian-rule.html", "/agreement-daikou.html"}) {
            server.route(html, Access.OPEN, c -> page(c.path.substring(1)));
        }
        for (String pos : new String[]{"merchantInfo", "queryBindingWechatList", "queryMerchantList/apptrans",
                "queryMerchantList/appaccount", "appUserInfoValidate"}) {
            server.route("/appMerchant/" + pos + ".htm", Access.OPEN, this::posPage);
            server.route("/h5/appMerchant/" + pos + ".htm", Access.OPEN, this::posPage);
        }
    }

    /** The POS pages: the session is passed as userId and sessionId (headers of WebView.loadUrl, or query). */
    private Object posPage(Call c) {
        String sid = c.header("sessionId") != null ? c.header("sessionId") : c.param("sessionId");
        String uid = c.header("userId") != null ? c.header("userId") : c.param("userId");
        Store.Session s = sid == null ? null : store.sessions.get(sid);
        if (s == null || s.user == null || !s.user.loginName.equals(uid)) {
            return html("登录已失效", "<p>会话已失效，请重新登录</p>");
        }
        Store.User u = s.user;
        String page = c.path.substring(c.path.indexOf("/appMerchant/") + 13).replace(".htm", "");
        StringBuilder body = new StringBuilder();
        if (page.endsWith("apptrans")) {
            for (Store.Sale sale : u.sales) {
                body.append("<p>").append(sale.transTime).append(" ").append(sale.amount / 100).append('.')
                        .append(String.format("%02d", sale.amount % 100)).append("元 ").append(sale.status).append("</p>");
            }
        } else if (page.endsWith("appaccount")) {
            body.append("<p>").append(u.settleBankName).append(" 尾号").append(u.settleAccountNo.substring(u.settleAccountNo.length() - 4)).append("</p>");
        } else if (page.equals("appUserInfoValidate")) {
            body.append("<p>认证状态 ").append(u.t1Status).append("</p>");
        } else if (page.equals("queryBindingWechatList")) {
            body.append("<p>暂无绑定的微信</p>");
        } else {
            body.append("<p>").append(u.merchantName).append(" ").append(u.merchantNo).append("</p>");
        }
        return html(page, body.toString());
    }

    private static Object html(String title, String body) {
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
        return new MerchantServer.Raw(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Moves one step to "submitted" (3) and keeps the files of its upload. */
    private Object submit(Call c, boolean t1, int step, String... fileParts) {
        for (String part : fileParts) {
            byte[] data = c.files.get(part);
            if (data == null || data.length == 0) {
                return fail("PARAM_ERROR", "请上传照片");
            }
            c.user.files.put(c.user.loginName + "_" + part + ".jpg", data);
        }
        if (t1) {
            c.user.t1Status = withDigit(c.user.t1Status, step, '3');
        } else {
            c.user.d0Status = withDigit(c.user.d0Status, step, '3');
        }
        return ok();
    }

    private static String withDigit(String status, int index, char digit) {
        return status.substring(0, index) + digit + status.substring(index + 1);
    }

    /** The stored file name of an upload, or "null" (what the fragments test for). */
    private static String fileName(Store.User u, String part) {
        String name = u.loginName + "_" + part + ".jpg";
        return u.files.containsKey(name) ? name : "null";
    }

    private Object realNameStatus(Call c) {
        Store.User u = c.user;
        String id = u.idNumber == null ? "" : u.idNumber;
        return ok("idNumber", c.enc(id), "realName", u.name, "name", u.name,
                "idCard", id, "personal", fileName(u, "personal"), "personalBack", fileName(u, "personalBack"),
                "hPersonal", fileName(u, "hPersonal"));
    }

    private Object realNameAuth(Call c) {
        String id = c.param("idNumber", "");
        if (c.param("name", "").isEmpty() || !id.matches("\\d{17}[\\dXx]")) {
            return fail("PARAM_ERROR", "姓名或身份证号码有误");
        }
        Object res = submit(c, true, REAL, "personal", "personalBack", "hPersonal");
        c.user.name = c.param("name");
        c.user.idNumber = id;
        return res;
    }

    private Object merchantStatus(Call c) {
        Map<String, String> d = c.user.authData;
        return ok("companyName", d.getOrDefault("companyName", ""), "regPlace", d.getOrDefault("regPlace", ""),
                "businessLicense", d.getOrDefault("businessLicense", ""), "business", fileName(c.user, "business"));
    }

    private Object merchantAuth(Call c) {
        if ("0".equals(c.param("isCheckMerchantInfo"))) {
            c.user.t1Status = withDigit(c.user.t1Status, MERCHANT, '3');
            return ok();
        }
        for (String k : new String[]{"companyName", "businessLicense", "regPlace"}) {
            c.user.authData.put(k, c.param(k, ""));
        }
        return submit(c, true, MERCHANT, "business");
    }

    private Object accountStatus(Call c) {
        Store.User u = c.user;
        return ok("accountNo", c.enc(u.settleAccountNo), "bankName", u.settleBankName, "unionBankNo", u.settleUnionBankNo,
                "card", fileName(u, "card"));
    }

    private Object accountAuth(Call c) {
        String accountNo = c.param("accountNo", "");
        if (bankOf(accountNo) == null) {
            return fail("CARD_NOT_SUPPORT", "暂不支持该银行卡");
        }
        Object res = submit(c, true, ACCOUNT, "card");
        c.user.settleAccountNo = accountNo;
        c.user.settleBankName = c.param("bankName", bankOf(accountNo)[1]);
        c.user.settleUnionBankNo = c.param("unionBankNo", "");
        return res;
    }

    private Object dzAuthStatus(Call c) {
        Store.User u = c.user;
        return ok("status", u.d0Status, "handIdCardReason", u.reasons.getOrDefault("handIdCardReason", ""),
                "accountReason", u.reasons.getOrDefault("d0AccountReason", ""));
    }

    private Object dzAccountStatus(Call c) {
        Map<String, String> d = c.user.authData;
        return ok("bankName", d.getOrDefault("d0BankName", ""), "accountNo", d.getOrDefault("d0AccountNo", ""),
                "bankDeposit", d.getOrDefault("d0BankDeposit", ""), "unionBankNo", d.getOrDefault("d0UnionBankNo", ""),
                "bankCard", fileName(c.user, "bankCard"));
    }

    private Object dzAccountAuth(Call c) {
        Map<String, String> d = c.user.authData;
        d.put("d0BankName", c.param("bankName", ""));
        d.put("d0AccountNo", c.param("accountNo", ""));
        d.put("d0BankDeposit", c.param("bankDeposit", ""));
        d.put("d0UnionBankNo", c.param("unionBankNo", ""));
        return submit(c, false, D0_ACCOUNT, "bankCard");
    }

    static String[] bankOf(String cardNo) {
        for (String[] b : BANKS) {
            for (String bin : b[3].split(",")) {
                if (cardNo != null && cardNo.startsWith(bin)) {
                    return b;
                }
            }
        }
        return null;
    }

    /** The bank of a card number (support false when unknown) and the list of all banks. */
    private Object bankList(Call c) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] b : BANKS) {
            list.add(obj("bankCode", b[0], "bankName", b[1], "bankLogoIndex", Integer.parseInt(b[2])));
        }
        String[] bank = bankOf(c.param("card", ""));
        Map<String, Object> res = ok("list", list, "support", bank != null);
        if (bank != null) {
            res.put("bankCode", bank[0]);
            res.put("bankName", bank[1]);
            res.put("bankLogoIndex", Integer.parseInt(bank[2]));
        }
        return res;
    }

    /** Branches (bank name + city district) whose name holds the key word; p is the page, max its size. */
    private Object bankQuery(Call c) {
        String key = c.param("keyWord", "");
        String[] districts = {"北京分行营业部", "上海浦东支行", "广州天河支行", "深圳福田支行", "杭州西湖支行", "南京鼓楼支行"};
        List<Map<String, Object>> all = new ArrayList<>();
        for (String[] b : BANKS) {
            for (int i = 0; i < districts.length; i++) {
                String name = b[1] + districts[i];
                if (name.contains(key)) {
                    all.add(obj("bankDeposit", name, "unionBankNo", (100 + Integer.parseInt(b[2])) + "1000" + String.format("%05d", i + 1)));
                }
            }
        }
        int p = Integer.parseInt(c.param("p", "1"));
        int max = Integer.parseInt(c.param("max", "10"));
        return ok("total", all.size(), "banks", all.subList(Math.min(all.size(), (p - 1) * max), Math.min(all.size(), p * max)));
    }

    /** The D0 amount still allowed today: the D0 limit less today's D0 sales. */
    private Object allowAccount(Call c) {
        long used = 0;
        String today = MerchantServer.now().substring(0, 8);
        for (Store.Sale s : c.user.sales) {
            used += "D0".equals(s.settleType) && s.transTime.startsWith(today) ? s.amount : 0;
        }
        return ok("showAccount", Math.max(0, 5000000L - used));
    }

    /** An SMS code to the card holder's mobile for binding or replacing a card. */
    private Object sendCustomerMessage(Call c) {
        String mobile = c.param("mobile", "");
        if (!mobile.matches("1\\d{10}")) {
            return fail("PARAM_ERROR", "请输入正确的手机号码");
        }
        if (bankOf(c.param("bankCard", "")) == null) {
            return fail("CARD_NOT_SUPPORT", "暂不支持该银行卡");
        }
        String code = Crypto.randomDigits(4); // the card screens take a code of 4 digits
        store.smsCodes.put(mobile + "/card", code);
        store.smsOutbox.add(new String[]{mobile, "您正在绑定银行卡，验证码" + code + "，请勿泄露给他人。"});
        return ok();
    }

    private Object bindBankCard(Call c) {
        Store.User u = c.user;
        if ("true".equals(c.param("isDelete"))) {
            // CardManagerActivity joins the ids with spaces ("12 40 ")
            List<String> ids = java.util.Arrays.asList(c.param("cardIds", "").trim().split("\\s+"));
            u.cards.removeIf(card -> ids.contains(card.id));
            return ok();
        }
        String mobile = c.param("mobile", "");
        String cardNo = c.param("bankCard", "");
        String[] bank = bankOf(cardNo);
        if (bank == null) {
            return fail("CARD_NOT_SUPPORT", "暂不支持该银行卡");
        }
        boolean self = !"false".equals(c.param("isSelf"));
        if (!self && !c.param("idCode", "").equals(store.smsCodes.get(mobile + "/card"))) {
            return fail("SMS_CODE_ERROR", "短信验证码错误");
        }
        if (self && !c.param("accountName", "").equals(u.name)) {
            return fail("NAME_NOT_MATCH", "持卡人姓名与实名信息不符");
        }
        store.smsCodes.remove(mobile + "/card");
        Store.Card card = store.cards.get(cardNo);
        if (card == null) {
            card = new Store.Card();
            card.cardNo = cardNo;
        }
        card.id = String.valueOf(u.cards.size() + 1 + (int) (System.nanoTime() % 1000) * 10);
        card.bankName = bank[1];
        card.accountName = c.param("accountName", "");
        card.mobile = mobile;
        card.self = self;
        u.cards.add(card);
        return ok();
    }

    private Object listBandCard(Call c) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.Card card : c.user.cards) {
            list.add(obj("bankName", card.bankName, "accountNo", c.enc(card.cardNo), "status", card.self ? "1" : "0",
                    "cardId", card.id));
        }
        return ok("list", list);
    }

    private Object balanceCard(Call c) {
        Store.User u = c.user;
        return ok("accountNo", c.enc(u.settleAccountNo), "bankName", u.settleBankName, "cardType", "借记卡");
    }

    /** A new settlement card of the merchant's own name, confirmed with the SMS code. */
    private Object replaceBalanceCard(Call c) {
        Store.User u = c.user;
        String mobile = c.param("mobileNo", "");
        if (!c.param("verifCode", "").equals(store.smsCodes.get(mobile + "/card"))) {
            return fail("SMS_CODE_ERROR", "短信验证码错误");
        }
        if (!c.param("accountName", "").equals(u.name) || !c.param("idNumber", "").equalsIgnoreCase(u.idNumber)) {
            return fail("NAME_NOT_MATCH", "结算卡须为本人名下的银行卡");
        }
        String cardNo = c.param("bankCard", "");
        if (bankOf(cardNo) == null) {
            return fail("CARD_NOT_SUPPORT", "暂不支持该银行卡");
        }
        store.smsCodes.remove(mobile + "/card");
        u.settleAccountNo = cardNo;
        u.settleBankName = c.param("bankName", bankOf(cardNo)[1]);
        return ok();
    }

    /** The server's HTML pages (agreements, FAQ, rules) shown in the app's web views. */
    private static Object page(String name) {
        String title = name.replace(".html", "");
        return html(title, "<h3>" + title + "</h3>");
    }
}
