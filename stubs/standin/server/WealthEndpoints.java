// Stands in for the merchant server (which can't be had): the wealth (/hdb/*) side. Products with
// their amounts, each merchant's wealth account, purchases, withdrawals and their records.
package standin.server;

import static standin.server.MerchantServer.fail;
import static standin.server.MerchantServer.now;
import static standin.server.MerchantServer.obj;
import static standin.server.MerchantServer.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.server.MerchantServer.Access;
import standin.server.MerchantServer.Call;

final class WealthEndpoints {
    /** A product: productType 0 current (redeemable), 1 regular; termcate "1" days, "2" months; productStatus 16 on sale. */
    static final class Product {
        String sid;
        int productType;
        String title;
        String rate;
        String term;
        String termcate;
        long allAmount;
        long canBuyAmount;
        int index;
    }

    /** One merchant's wealth account; amounts in cents. */
    static final class Account {
        long balance;
        long current;
        long regular;
        long frozen;
        long earned;
        final List<Map<String, Object>> invests = new ArrayList<>();
        final List<Map<String, Object>> cashFlows = new ArrayList<>();
        Map<String, Object> lastBuy;
    }

    private final MerchantServer server;
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    WealthEndpoints(MerchantServer server) {
        this.server = server;
        addProduct("HQ001", 0, "活期宝", "3.20", "0", "1", 100000000L, 1);
        addProduct("DQ003", 1, "稳盈3个月", "4.50", "3", "2", 50000000L, 12);
        addProduct("DQ006", 1, "稳盈6个月", "4.80", "6", "2", 50000000L, 8);
    }

    private void addProduct(String sid, int type, String title, String rate, String term, String termcate, long all, int index) {
        Product p = new Product();
        p.sid = sid;
        p.productType = type;
        p.title = title;
        p.rate = rate;
        p.term = term;
        p.termcate = termcate;
        p.allAmount = all;
        p.canBuyAmount = all;
        p.index = index;
        products.put(sid, p);
    }

    void register() {
        server.route("/hdb/getProductList", Access.LOGIN, this::productList);
        server.route("/hdb/getProductInfo", Access.LOGIN, this::productInfo);
        server.route("/hdb/getReadyToBuyInfo", Access.LOGIN, this::readyToBuy);
        server.route("/hdb/buyProduct", Access.LOGIN, c -> buy(c, false));
        server.route("/hdb/firstBuyProduct", Access.LOGIN, c -> buy(c, false));
        server.route("/hdb/balanceBuyProduct", Access.LOGIN, c -> buy(c, true));
        server.route("/hdb/getBuyProductInfo", Access.LOGIN, this::lastBuy);
        server.route("/hdb/getAccountInfo", Access.LOGIN, this::accountInfo);
        server.route("/hdb/getReadyToCashInfo", Access.LOGIN, this::readyToCash);
        server.route("/hdb/cash", Access.LOGIN, this::cash);
        server.route("/hdb/getCashTranFlow", Access.LOGIN, c -> page(c, account(c).cashFlows, "lastID", "id", "data"));
        server.route("/hdb/getInvestRecordInfo", Access.LOGIN, this::investRecords);
    }

    private Account account(Call c) {
        return accounts.computeIfAbsent(c.user.loginName, k -> new Account());
    }

    private static Map<String, Object> fields(Product p) {
        return obj("sid", p.sid, "productType", p.productType, "title", p.title, "rate", p.rate, "term", p.term,
                "termcate", p.termcate, "allAmount", p.allAmount, "canBuyAmount", p.canBuyAmount, "index", p.index,
                "productStatus", p.canBuyAmount > 0 ? 16 : 2, "productStatusMsg", p.canBuyAmount > 0 ? "立即购买" : "已售罄");
    }

    private Object productList(Call c) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Product p : products.values()) {
            list.add(fields(p));
        }
        int page = Integer.parseInt(c.param("page", "1"));
        int size = Integer.parseInt(c.param("pageSize", "10"));
        return ok("data", list.subList(Math.min(list.size(), (page - 1) * size), Math.min(list.size(), page * size)),
                "total", list.size());
    }

    private Object productInfo(Call c) {
        Product p = products.get(c.param("sid", ""));
        if (p == null) {
            return fail("PRODUCT_NOT_FOUND", "产品不存在");
        }
        Map<String, Object> res = ok();
        res.putAll(fields(p));
        Account a = account(c);
        res.put("currentAmount", a.current);
        res.put("yesterdayEarndAmount", a.current * 32 / 100 / 365);
        res.put("earnedAmount", a.earned);
        // earning of 10,000 yuan a day, in cents; the rate is fixed, so the last seven days show it alike
        res.put("millionEarnedAmount", Math.round(Double.parseDouble(p.rate) * 10000 / 365.2));
        List<Map<String, Object>> days = new ArrayList<>();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_YEAR, -7);
        for (int i = 0; i < 7; i++) {
            days.add(obj(new java.text.SimpleDateFormat("yyyyMMdd").format(day.getTime()), p.rate));
            day.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }
        res.put("sevenDaysAnnualizedRate", days);
        return res;
    }

    private Object readyToBuy(Call c) {
        Product p = products.get(c.param("sid", ""));
        if (p == null) {
            return fail("PRODUCT_NOT_FOUND", "产品不存在");
        }
        Store.User u = c.user;
        String[] bank = AuthEndpoints.bankOf(u.settleAccountNo);
        Account a = account(c);
        return ok("balanceAmount", a.balance, "bankCard", u.settleAccountNo, "bankCode", bank == null ? "" : bank[0],
                "bankName", u.settleBankName, "bankLogoIndex", bank == null ? 0 : Integer.parseInt(bank[2]),
                "canBuyAmount", p.canBuyAmount, "credentialsNum", u.idNumber == null ? "" : u.idNumber, "userName", u.name,
                "useBalanceAccount", a.balance > 0, "signingDate", now().substring(0, 8), "support", bank != null,
                "isAlreadyPurchase", !a.invests.isEmpty(), "title", p.title, "productType", p.productType);
    }

    /** A purchase from the bank card (or the wealth balance). */
    private Object buy(Call c, boolean fromBalance) {
        Product p = products.get(c.param("sid", ""));
        Account a = account(c);
        long amt;
        try {
            amt = Long.parseLong(c.param("amt", ""));
        } catch (NumberFormatException e) {
            return fail("PARAM_ERROR", "购买金额有误");
        }
        if (p == null || amt <= 0 || amt > p.canBuyAmount) {
            return fail("AMOUNT_ERROR", "购买金额超过可购额度");
        }
        if (fromBalance && amt > a.balance) {
            return fail("BALANCE_NOT_ENOUGH", "账户余额不足");
        }
        a.balance -= fromBalance ? amt : 0;
        p.canBuyAmount -= amt;
        if (p.productType == 0) {
            a.current += amt;
        } else {
            a.regular += amt;
        }
        String time = now();
        a.invests.add(0, obj("rId", a.invests.size() + 1, "payWay", fromBalance ? "余额" : c.param("bankName", "银行卡"),
                "payDate", time.substring(0, 8), "optionType", "购买", "sid", p.sid, "amount", amt, "productType", p.productType));
        a.lastBuy = obj("amt", amt, "buyTime", time);
        Map<String, Object> res = ok();
        res.putAll(a.lastBuy);
        return res;
    }

    private Object lastBuy(Call c) {
        Account a = account(c);
        if (a.lastBuy == null) {
            return fail("PROCESSING", "处理中.");
        }
        Map<String, Object> res = ok("isAlreadyPurchase", true);
        res.putAll(a.lastBuy);
        return res;
    }

    private Object accountInfo(Call c) {
        Account a = account(c);
        return ok("isAlreadyPurchase", !a.invests.isEmpty(), "name", c.user.name,
                "allAmount", a.balance + a.current + a.regular + a.frozen, "currentAmount", a.current,
                "regularAmount", a.regular, "canAmount", a.balance + a.current, "frozenAmount", a.frozen,
                "yesterdayEarndAmount", a.current * 32 / 100 / 365, "earnedAmount", a.earned);
    }

    private Object readyToCash(Call c) {
        String[] bank = AuthEndpoints.bankOf(c.user.settleAccountNo);
        Account a = account(c);
        return ok("bankCard", c.user.settleAccountNo, "bankName", c.user.settleBankName,
                "bankLogoIndex", bank == null ? 0 : Integer.parseInt(bank[2]), "exportAmount", a.balance + a.current);
    }

    /** A withdrawal to the settlement card: from the balance first, then from the current product. */
    private Object cash(Call c) {
        Account a = account(c);
        long amt;
        try {
            amt = Long.parseLong(c.param("amt", ""));
        } catch (NumberFormatException e) {
            return fail("PARAM_ERROR", "提现金额有误");
        }
        if (amt <= 0 || amt > a.balance + a.current) {
            return fail("AMOUNT_ERROR", "提现金额超过可提现金额");
        }
        long fromBalance = Math.min(amt, a.balance);
        a.balance -= fromBalance;
        a.current -= amt - fromBalance;
        String date = now().substring(0, 8);
        a.cashFlows.add(0, obj("id", a.cashFlows.size() + 1, "amount", amt, "bankName", c.user.settleBankName, "createTime", date));
        return ok("applyDate", date, "amt", amt);
    }

    private Object investRecords(Call c) {
        List<Map<String, Object>> ofType = new ArrayList<>();
        for (Map<String, Object> r : account(c).invests) {
            if (String.valueOf(r.get("productType")).equals(c.param("productType", "0"))) {
                ofType.add(r);
            }
        }
        return page(c, ofType, "rId", "rId", "investList");
    }

    /** count records after the one whose idField is the last id sent (0 or none: from the start). */
    private static Object page(Call c, List<Map<String, Object>> all, String lastParam, String idField, String listName) {
        int last = Integer.parseInt(c.param(lastParam, "0"));
        int count = Integer.parseInt(c.param("count", "10"));
        List<Map<String, Object>> out = new ArrayList<>();
        boolean after = last <= 0;
        int i = 0;
        for (; i < all.size() && out.size() < count; i++) {
            if (after) {
                out.add(all.get(i));
            }
            after |= ((Integer) all.get(i).get(idField)) == last;
        }
        return ok(listName, out, "isLoadComplete", i >= all.size());
    }

    /** Credits the merchant's wealth balance (a settled income). */
    void credit(String loginName, long cents) {
        accounts.computeIfAbsent(loginName, k -> new Account()).balance += cents;
    }
}
