// Stands in for the merchant server (which can't be had): QR-code merchant application, QR and
// UnionPay-QR collection orders (paid by the customer's wallet through MerchantServer.payOrder),
// the area dictionary and the wealth page URL.
package standin.server;

import static standin.server.MerchantServer.fail;
import static standin.server.MerchantServer.now;
import static standin.server.MerchantServer.obj;
import static standin.server.MerchantServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.MerchantServer.Access;
import standin.server.MerchantServer.Call;

final class QrEndpoints {
    /** Merchant categories for QR payments: name, WeChat code, Alipay code. */
    static final String[][] CATEGORIES = {{"餐饮", "292", "2015050700000000"}, {"超市便利店", "293", "2015091000052157"},
            {"服装鞋包", "294", "2015062600004525"}, {"生活服务", "295", "2015063000020189"}};
    /** Province, its cities, each with two districts (ids from the national area codes). */
    static final Object[][] AREAS = {{110000, "北京市", new Object[][]{{110100, "北京市", new Object[][]{{110101, "东城区"}, {110105, "朝阳区"}}}}},
            {310000, "上海市", new Object[][]{{310100, "上海市", new Object[][]{{310101, "黄浦区"}, {310115, "浦东新区"}}}}},
            {440000, "广东省", new Object[][]{{440100, "广州市", new Object[][]{{440106, "天河区"}, {440104, "越秀区"}}},
                    {440300, "深圳市", new Object[][]{{440304, "福田区"}, {440305, "南山区"}}}}}};

    private final MerchantServer server;
    private final Store store;

    QrEndpoints(MerchantServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.route("/queryOnlinePayCategory.action", Access.LOGIN, this::categories);
        server.route("/reportOnlineDictArea.action", Access.LOGIN, this::areas);
        server.route("/reportOnlinePayMerchant.action", Access.LOGIN, this::reportMerchant);
        server.route("/saleOnline.action", Access.LOGIN, c -> newOrder(c, c.param("payServiceCode", "wechat")));
        server.route("/saleUnionOnline.action", Access.LOGIN, c -> newOrder(c, "unionPay"));
        server.route("/getTransUnionRespCode.action", Access.LOGIN, this::orderStatus);
        server.route("/signatureUnion.action", Access.LOGIN, this::signatureUnion);
        server.route("/perfectUnionManage.action", Access.LOGIN, this::unionManage);
        server.route("/getUserPinAnUrl.action", Access.LOGIN, c -> ok("URL", server.baseUrl() + "/showHtml.action?html=wealth.html&userId=" + c.user.loginName));
    }

    private Object categories(Call c) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] cat : CATEGORIES) {
            list.add(obj("name", cat[0], "code", cat[1], "codeAli", cat[2]));
        }
        return ok("parmMap", list);
    }

    private static List<Map<String, Object>> areaTree(Object[][] level, int depth) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] a : level) {
            list.add(obj("id", a[0], "areaLevel", depth, "areaName", a[1],
                    "childrenList", a.length > 2 ? areaTree((Object[][]) a[2], depth + 1) : new ArrayList<>()));
        }
        return list;
    }

    /** The area dictionary, with the merchant's kept address as detailedArea. */
    private Object areas(Call c) {
        List<Map<String, Object>> tree = areaTree(AREAS, 1);
        return ok("parmMap", tree, "parmMapPOS", tree, "detailedArea", c.user.authData.getOrDefault("detailedArea", ""));
    }

    /** The QR-code merchant application: both channels open once the data is complete. */
    private Object reportMerchant(Call c) {
        for (String k : new String[]{"merchantName", "categoryCode", "operatingAreaProvince", "operatingAreaCity", "detailedArea"}) {
            if (c.param(k, "").isEmpty()) {
                return fail("PARAM_ERROR", "请填写完整的商户信息");
            }
            c.user.authData.put(k, c.param(k));
        }
        c.user.authData.put("qrOpen", "1");
        return ok("wechatResult", "1", "aliResult", "1");
    }

    private Object newOrder(Call c, String channel) {
        long amount;
        try {
            amount = Long.parseLong(c.param("amount", ""));
        } catch (NumberFormatException e) {
            return fail("PARAM_ERROR", "交易金额有误");
        }
        if (amount <= 0) {
            return fail("PARAM_ERROR", "交易金额有误");
        }
        Store.Sale s = new Store.Sale();
        s.orderNo = "QR" + now() + Crypto.randomDigits(6);
        s.transId = String.valueOf(100000 + store.allSales.size() + 1);
        s.reqTime = c.param("reqTime");
        s.reqNo = c.param("reqNo");
        s.amount = amount;
        s.payway = channel;
        s.status = "pending";
        s.transType = "leaguerPay".equals(c.param("patType")) ? "leaguer" : "sale";
        s.settleType = "true".equals(c.param("isD0Trans")) || "true".equals(c.param("tradeFlag")) ? "D0" : "T1";
        s.acqMerchantNo = c.param("acqMerchantNo");
        s.transTime = now();
        s.cardNo = "0000000000000000";
        s.voucherNo = String.format("%06d", store.allSales.size() + 1);
        s.refNo = s.transTime.substring(8) + Crypto.randomDigits(6);
        s.authNo = "";
        c.user.sales.add(s);
        store.allSales.add(s);
        return ok("qrCode", server.baseUrl() + "/qr/" + s.orderNo, "amount", amount, "merchantName", c.user.merchantName,
                "orderNo", s.orderNo);
    }

    private Store.Sale order(Call c) {
        for (Store.Sale s : c.user.sales) {
            if (c.param("orderNo", "").equals(s.orderNo)) {
                return s;
            }
        }
        return null;
    }

    /** trans_status 0 waiting, 1 paid, 2 failed. */
    private Object orderStatus(Call c) {
        Store.Sale s = order(c);
        if (s == null) {
            return fail("ORDER_NOT_FOUND", "订单不存在");
        }
        int status = "pending".equals(s.status) ? 0 : "success".equals(s.status) ? 1 : 2;
        return ok("trans_status", status, "resp_desc", status == 0 ? "等待用户付款" : status == 1 ? "交易成功" : "交易失败");
    }

    private Object signatureUnion(Call c) {
        Store.Sale s = order(c);
        byte[] sign = c.files.get("signatureUnion");
        if (s == null || sign == null) {
            return fail("PARAM_ERROR", "签名上传失败");
        }
        s.signature = sign;
        c.user.files.put("sign_" + s.transId + ".png", sign);
        return ok();
    }

    private Object unionManage(Call c) {
        boolean open = "1".equals(c.user.authData.get("qrOpen")) || c.user.t1Status.equals("1111");
        return ok("isOpenUnionPay", open, "isDisplayUnionpay", true, "displayUnionpay", "银联二维码单笔限额1000元",
                "isDisplayUnionPayAcqMerchant", false, "billMcc", true);
    }
}
