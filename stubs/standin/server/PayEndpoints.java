// Stands in for the merchant server (which can't be had): reader binding and card payment. A sale
// is checked against the keys handed out at /signin.action (MAC under the MAC key, track data
// under the track key, PIN block under the PIN key) and the issuer's test cards, then recorded.
package standin.server;

import static standin.server.MerchantServer.fail;
import static standin.server.MerchantServer.now;
import static standin.server.MerchantServer.obj;
import static standin.server.MerchantServer.ok;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import standin.server.MerchantServer.Access;
import standin.server.MerchantServer.Call;

final class PayEndpoints {
    /** Single-sale limit (cents) for a merchant without a verified own credit card. */
    static final long LIMIT_WITHOUT_CARD = 2000000L;
    /** The opening deposit of a "0-yuan machine" (cents): the first sale of this amount on a new reader pays it. */
    static final long CASH_PLEDGE = 9900L;
    /** The categories offered for "perfect bill" sales: id, name. */
    private static final String[][] MCCS = {{"5411", "超市、便利店"}, {"5812", "餐饮"}, {"5311", "百货商店"},
            {"5722", "家用电器"}, {"7011", "酒店住宿"}};

    private final MerchantServer server;
    private final Store store;

    PayEndpoints(MerchantServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.route("/activeAndBindEquip.action", Access.LOGIN, this::activeAndBindEquip);
        server.route("/swiperTerminal.action", Access.LOGIN, this::swiperTerminal);
        server.route("/swiperChange.action", Access.LOGIN, this::swiperChange);
        server.route("/sale.action", Access.LOGIN, this::sale);
        server.route("/transStatus.action", Access.LOGIN, this::transStatus);
        server.route("/transNotify.action", Access.LOGIN, this::transNotify);
        server.route("/query.action", Access.LOGIN, this::query);
        server.route("/transMessage.action", Access.LOGIN, this::transMessage);
        server.route("/downloadImg.action", Access.LOGIN, this::downloadImg);
        server.route("/perfectBillMCC.action", Access.LOGIN, this::perfectBillMcc);
        server.route("/perfectUnionBillMCC.action", Access.LOGIN, this::perfectBillMcc);
        server.route("/getAcqMerchantList.action", Access.LOGIN, this::acqMerchantList);
        server.route("/getUnionAcqMerchantList.action", Access.LOGIN, this::acqMerchantList);
        server.route("/transList.action", Access.LOGIN, this::transList);
        server.route("/tranInfo.action", Access.LOGIN, this::tranInfo);
        server.route("/queryTrans.action", Access.LOGIN, this::queryTrans);
    }

    // ------------------------------------------------------------------ binding

    /** The reader's KSN is free (or the caller's); null when so, else the failure answer. */
    private Map<String, Object> checkFree(Call c, String ksn) {
        if (ksn == null || ksn.isEmpty()) {
            return fail("PARAM_ERROR", "未读取到设备编号");
        }
        for (Store.User u : store.users.values()) {
            if (u != c.user && u.reader != null && ksn.equals(u.reader.ksnNo)) {
                return fail("DEVICE_IS_BIND", "该设备已被其他商户绑定");
            }
        }
        return null;
    }

    private Map<String, Object> bound(Call c, Store.Reader r) {
        return withAliases(ok("deviceType", r.deviceType, "ksnNo", r.ksnNo, "model", r.model));
    }

    /** The device answers are read into a bean with success/code/message next to the envelope names. */
    private static Map<String, Object> withAliases(Map<String, Object> m) {
        m.put("success", m.get("isSuccess"));
        m.put("code", m.get("respCode"));
        m.put("message", m.get("respMsg"));
        return m;
    }

    private Store.Reader newReader(Call c) {
        Store.Reader r = new Store.Reader();
        r.ksnNo = c.param("ksnNo");
        r.model = c.param("model", "");
        r.macAddress = c.param("macAddress", "");
        r.bluetooth = !r.macAddress.isEmpty();
        r.deviceType = deviceTypeOf(r.model);
        String preset = store.readerMasterKeys.get(r.ksnNo);
        if (preset != null) {
            r.masterKey = preset;
        }
        return r;
    }

    /** The reader type of a model, from the app's reader table (assets/mposConfig/*.properties); "0" if unknown. */
    static String deviceTypeOf(String model) {
        java.io.File[] files = new java.io.File(System.getProperty("standin.server.mposConfig", "src/main/assets/mposConfig")).listFiles();
        for (java.io.File f : files == null ? new java.io.File[0] : files) {
            java.util.Properties p = new java.util.Properties();
            try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                p.load(in);
            } catch (java.io.IOException e) {
                continue;
            }
            if (model != null && model.equals(p.getProperty("model"))) {
                return p.getProperty("deviceType", "0");
            }
        }
        return "0";
    }

    /** First activation: a reader sold with an activation code needs it. */
    private Object activeAndBindEquip(Call c) {
        String ksn = c.param("ksnNo");
        Map<String, Object> busy = checkFree(c, ksn);
        if (busy != null) {
            return withAliases(busy);
        }
        String code = store.activeCodes.get(ksn);
        if (code != null) {
            if (!"1".equals(c.param("isUseActiveCode"))) {
                return withAliases(fail("ACTIVECODE_IS_NOT_NULL", "该设备需要激活码激活"));
            }
            if (!code.equalsIgnoreCase(c.param("activeCode", ""))) {
                return withAliases(fail("ACTIVECODE_ERROR", "激活码错误，请核对后重新输入"));
            }
            store.activeCodes.remove(ksn);
        }
        c.user.reader = newReader(c);
        c.session.signedIn = false;
        return bound(c, c.user.reader);
    }

    /** Binds a reader to a merchant that had none, or whose reader the server unbound (op_type 2): bound again. */
    private Object swiperTerminal(Call c) {
        Map<String, Object> busy = checkFree(c, c.param("ksnNo"));
        if (busy != null) {
            return withAliases(busy);
        }
        c.user.opType = 1;
        c.user.reader = newReader(c);
        c.session.signedIn = false;
        return bound(c, c.user.reader);
    }

    /** Replaces the bound reader; the new one needs a fresh sign-in. */
    private Object swiperChange(Call c) {
        if (c.user.reader == null) {
            return withAliases(fail("DEVICE_NOT_BIND", "您还未绑定刷卡器"));
        }
        if (c.user.reader.ksnNo.equals(c.param("ksnNo"))) {
            return withAliases(fail("DEVICE_SAME", "新设备与当前绑定的设备相同"));
        }
        Map<String, Object> busy = checkFree(c, c.param("ksnNo"));
        if (busy != null) {
            return withAliases(busy);
        }
        Store.Reader r = newReader(c);
        r.pledgePaid = c.user.reader.pledgePaid;
        c.user.reader = r;
        c.session.signedIn = false;
        return bound(c, r);
    }

    // ------------------------------------------------------------------ card data

    /** Card data read by the reader: PAN from the track, PIN checked. */
    private static final class CardRead {
        Store.Card card;
        String pan;
        /** The encrypted track as sent (the reader's card MAC is over it). */
        byte[] track;
        Map<String, Object> error;
    }

    /**
     * encTracks = hex(3DES-ECB(track key, BCD of track 2 with '=' as 'D', F-padded)) + 16 hex random
     * (or that BCD with only its 8 bytes before the last one encrypted);
     * encPinblock = hex(3DES-ECB(PIN key, ISO-0 PIN block)), or Base64 AES of a PIN typed in the app; empty
     * or all-F for no PIN.
     */
    private CardRead readCard(Call c) {
        CardRead read = new CardRead();
        Store.Reader r = c.user.reader;
        if (r == null || !r.ksnNo.equals(c.param("ksnNo")) || r.trackKey == null || !c.session.signedIn) {
            read.error = fail("DEVICE_DATA_ERROR", "设备未签到或与绑定的设备不符，请重新签到");
            return read;
        }
        // the random after the track is of the reader's length: the longest 8-byte-block prefix that
        // decrypts to "PAN D ..." is the track
        String hex = c.param("encTracks", "").replaceAll("[^0-9A-Fa-f].*$", "");
        String track2 = null;
        for (int len = hex.length() / 16 * 16; len > 0 && track2 == null; len -= 16) {
            String t = Crypto.hex(Crypto.des3(Cipher.DECRYPT_MODE, r.trackKey, Crypto.unhex(hex.substring(0, len))));
            if (t.matches("\\d{13,19}D\\d+F*")) {
                track2 = t;
                read.track = Crypto.unhex(hex.substring(0, len));
            }
        }
        // a chip card's track 2 equivalent data (tag 57) as some readers' EMV step gives it: in clear
        if (track2 == null && !c.param("icData", "").isEmpty() && hex.matches("\\d{13,19}D\\d+")) {
            track2 = hex;
        }
        // or the UnionPay way (TY readers): only the 8 bytes before the track's last byte encrypted (the
        // padding F may be dropped)
        String bcd = hex.length() % 2 == 0 ? hex : hex + "F";
        for (int len = bcd.length(); len >= 18 && track2 == null; len -= 2) {
            String t = (bcd.substring(0, len - 18) + Crypto.hex(Crypto.des3(Cipher.DECRYPT_MODE, r.trackKey,
                    Crypto.unhex(bcd.substring(len - 18, len - 2)))) + bcd.substring(len - 2, len)).toUpperCase();
            if (t.matches("\\d{13,19}D\\d+F*")) {
                track2 = t;
            }
        }
        if (track2 == null) {
            read.error = fail("TRACK_ERROR", "磁道信息解密失败");
            return read;
        }
        read.pan = track2.substring(0, track2.indexOf('D'));
        read.card = store.cards.get(read.pan);
        if (read.card == null) {
            read.error = decline("14", "无效卡号，请联系发卡行");
            return read;
        }
        String pinBlock = c.param("encPinblock", "");
        if (pinBlock.isEmpty() || pinBlock.matches("(?i)F+")) {
            if (read.card.pin != null) {
                read.error = decline("55", "请输入密码");
            }
            return read;
        }
        if (!pinBlock.matches("[0-9A-Fa-f]{16,}")) {
            // typed in the app: AES of the PIN itself under the sign-in's appPinKey
            if (read.card.pin == null || !read.card.pin.equals(Crypto.aesDecrypt(pinBlock, r.appPinKey))) {
                read.error = decline("55", "密码错误，请重新交易");
            }
            return read;
        }
        byte[] plain;
        try {
            plain = Crypto.des3(Cipher.DECRYPT_MODE, r.pinKey, Crypto.unhex(pinBlock.substring(0, 16)));
        } catch (RuntimeException e) {
            read.error = decline("55", "密码错误");
            return read;
        }
        if (read.card.pin == null || !java.util.Arrays.equals(plain, Crypto.pinBlock(read.card.pin, read.pan))) {
            read.error = decline("55", "密码错误，请重新交易");
        }
        return read;
    }

    /** A declined card: the envelope plus the issuer's answer code for the IC card. */
    private static Map<String, Object> decline(String code, String msg) {
        Map<String, Object> m = fail("TRANS_FAIL_" + code, msg);
        m.put("resultCode", code);
        m.put("script", "8A02" + Crypto.hex(code.getBytes(StandardCharsets.US_ASCII)));
        return m;
    }

    /** The MAC the reader computes: 3DES-ECB under the MAC key over the XOR block of all values. */
    private static boolean macMatches(Call c, byte[] macKey) {
        String mac = Crypto.hex(Crypto.des3(Cipher.ENCRYPT_MODE, macKey, Crypto.xorBlock(c.params)));
        String sent = c.param("checksum", "");
        return !sent.isEmpty() && (sent.equalsIgnoreCase(mac) || sent.equalsIgnoreCase(mac.substring(0, 8)));
    }

    /**
     * A reader without key bytes (MacUtils.buildV1MacData, ElvotroDevice.calculateMac): SHA-1 over reqTime, reqNo,
     * amount, the card's MAC, position and the trade flags, then the card MAC's last 8 hex digits; the card's
     * MAC is 3DES-ECB under the MAC key over the XOR block of the encrypted track.
     */
    private static boolean v1MacMatches(Call c, byte[] macKey, byte[] track) {
        byte[] block = new byte[8];
        for (int i = 0; i < track.length; i++) {
            block[i % 8] ^= track[i];
        }
        String cardMac = Crypto.hex(Crypto.des3(Cipher.ENCRYPT_MODE, macKey, block));
        String orig = c.param("reqTime", "") + c.param("reqNo", "") + c.param("amount", "") + cardMac
                + c.param("position", "") + c.param("tradeFlag", "") + c.param("tradeSecFlag", "");
        return (Crypto.hash(orig) + cardMac.substring(8)).equalsIgnoreCase(c.param("checksum", ""));
    }

    private static String mask(String pan) {
        return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }

    // ------------------------------------------------------------------ trading

    private Object sale(Call c) {
        Store.User u = c.user;
        CardRead read = readCard(c);
        if (read.error != null && read.error.get("resultCode") == null) {
            return read.error;
        }
        if (!macMatches(c, u.reader.macKey) && (read.track == null || !v1MacMatches(c, u.reader.macKey, read.track))) {
            return decline("A0", "MAC校验失败");
        }
        if (read.error != null) {
            return read.error;
        }
        long amount;
        try {
            amount = Long.parseLong(c.param("amount", ""));
        } catch (NumberFormatException e) {
            return fail("PARAM_ERROR", "交易金额有误");
        }
        if (amount > LIMIT_WITHOUT_CARD && !u.creditCardBound) {
            return fail("LIMIT_AMOUNT", "单笔交易超过限额，认证本人信用卡可提升额度");
        }
        if (amount <= 0 || amount > read.card.balance) {
            return decline("51", "余额不足");
        }
        read.card.balance -= amount;
        Store.Sale s = new Store.Sale();
        s.transId = String.valueOf(100000 + store.allSales.size() + 1);
        s.reqNo = c.param("reqNo");
        s.reqTime = c.param("reqTime");
        s.transTime = now();
        s.amount = amount;
        s.cardNo = read.pan;
        s.ksnNo = u.reader.ksnNo;
        s.transType = "leaguerPay".equals(c.param("patType")) ? "leaguer" : "sale";
        s.voucherNo = String.format("%06d", u.reader.traceNo++);
        s.refNo = s.transTime.substring(8) + Crypto.randomDigits(6);
        s.authNo = Crypto.randomDigits(6);
        s.settleType = "true".equals(c.param("tradeFlag")) ? "D0" : "T1";
        s.mccId = c.param("mccId");
        s.acqMerchantNo = c.param("acqMerchantNo");
        s.signature = c.files.get("signature");
        s.respCode = "00";
        if (s.signature != null) {
            u.files.put("sign_" + s.transId + ".png", s.signature);
        }
        if ("leaguer".equals(s.transType)) {
            u.openMembership();
        } else if (!u.reader.pledgePaid && amount == CASH_PLEDGE) {
            s.transType = "pledge";
            u.reader.pledgePaid = true;
        }
        u.sales.add(s);
        store.allSales.add(s);
        Map<String, Object> res = saleFields(u, s);
        if (!c.param("icData", "").isEmpty()) {
            res.put("resultCode", "00");
            res.put("script", arpcScript(c.param("icData")));
        }
        return res;
    }

    private static Map<String, Object> saleFields(Store.User u, Store.Sale s) {
        return ok("merchantName", u.merchantName, "merchantNo", u.merchantNo, "terminalNo", u.terminalNo,
                "operatorNo", "01", "amount", s.amount, "voucherNo", s.voucherNo, "batchNo", s.batchNo,
                "acqMerchantNo", s.acqMerchantNo == null ? "" : s.acqMerchantNo, "transTime", s.transTime,
                "refNo", s.refNo, "authNo", s.authNo,
                "D0Content", "D0".equals(s.settleType) ? "本笔交易将于当日到账" : "", "cardNoWipe", mask(s.cardNo),
                "transId", s.transId);
    }

    /** Issuer authentication data for the card: 91 (ARPC over the card's request + "00") and 8A "00". */
    private static String arpcScript(String icData) {
        String arpc = Crypto.hash(icData + "00").substring(0, 16).toUpperCase();
        return "910A" + arpc + "3030" + "8A023030";
    }

    private Store.Sale findSale(Call c) {
        String reqNo = c.param("origReqNo");
        synchronized (c.user.sales) {
            for (Store.Sale s : c.user.sales) {
                if (s.reqNo != null && s.reqNo.equals(reqNo)
                        && (c.param("origReqTime") == null || c.param("origReqTime").equals(s.reqTime))) {
                    return s;
                }
            }
        }
        return null;
    }

    private Object transStatus(Call c) {
        Store.Sale s = findSale(c);
        if (s == null) {
            return fail("TRANS_NOT_FOUND", "未查询到该笔交易，请确认是否扣款");
        }
        Map<String, Object> res = saleFields(c.user, s);
        res.put("resultCode", s.respCode);
        res.put("script", arpcScript(s.transId));
        return res;
    }

    /** The card's answer to the issuer script, kept with the sale. */
    private Object transNotify(Call c) {
        Store.Sale s = findSale(c);
        if (s == null) {
            return fail("TRANS_NOT_FOUND", "未查询到原交易");
        }
        s.icScriptResult = c.param("icData", "");
        return ok("resultCode", "00");
    }

    /** Balance query with the reader: same card checks as a sale (without the MAC). */
    private Object query(Call c) {
        CardRead read = readCard(c);
        if (read.error != null) {
            return read.error;
        }
        return ok("balance", String.format("%d.%02d", read.card.balance / 100, read.card.balance % 100),
                "cardNoWipe", mask(read.pan));
    }

    /** Sends the slip by SMS: kept as a message of the sale. */
    private Object transMessage(Call c) {
        String mobile = c.param("mobile", "");
        if (!mobile.matches("1\\d{10}")) {
            return fail("PARAM_ERROR", "手机号码格式不正确");
        }
        store.smsOutbox.add(new String[]{mobile, "您的刷卡消费" + c.param("amount") + "分已成功，商户号" + c.param("merchantNo")
                + "，终端号" + c.param("terminalNo") + "，批次号" + c.param("batchNo") + "，流水号" + c.param("reqNo")});
        return ok();
    }

    /** A stored file (uploaded photo, slip signature) by name. */
    private Object downloadImg(Call c) {
        byte[] img = c.user.files.get(c.param("fileName", ""));
        if (img == null) {
            return new MerchantServer.Raw(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
        return new MerchantServer.Raw(200, "image/png", img);
    }

    private Object perfectBillMcc(Call c) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] m : MCCS) {
            list.add(obj("id", Integer.parseInt(m[0]), "mccName", m[1]));
        }
        return ok("mccList", list, "isDisplayAcqMerchant", true);
    }

    /** Acquiring merchants of a category, ten to a page. */
    private Object acqMerchantList(Call c) {
        String mcc = c.param("mccId", "5411");
        String name = mcc;
        for (String[] m : MCCS) {
            if (m[0].equals(mcc)) {
                name = m[1];
            }
        }
        int page = Integer.parseInt(c.param("pageNo", "1"));
        int size = Integer.parseInt(c.param("pageSize", "10"));
        int total = 23;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(total, page * size); i++) {
            list.add(obj("acqMerchantId", i + 1, "acqMerchantNo", "898310" + mcc + String.format("%05d", i + 1),
                    "acqMerchantName", name + "商户" + (i + 1)));
        }
        return ok("totalRecords", total, "bottomPageNo", (total + size - 1) / size, "list", list);
    }

    // ------------------------------------------------------------------ recorded transactions

    /** yyyyMMddHHmmss as the transaction screens show it: yyyy-MM-dd HH:mm:ss. */
    static String shown(String time) {
        return time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " " + time.substring(8, 10)
                + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
    }

    /** The transaction type the app's lists name: a membership or deposit order is paid as a sale (消费). */
    private static String tradeType(Store.Sale s) {
        return "leaguer".equals(s.transType) || "pledge".equals(s.transType) ? "sale" : s.transType;
    }

    private static Map<String, Object> listItem(Store.Sale s) {
        return obj("transId", Integer.parseInt(s.transId), "transTime", shown(s.transTime), "transType", tradeType(s),
                "settleType", "D0".equals(s.settleType) ? "D+0" : "T+N", "payway", paywayName(s.payway), "amount", s.amount);
    }

    /**
     * The list names the receipt way (the row icon query_item_<name>, TransactionDetailActivity's QR
     * check): 1 CARD, 2 quickPay, 21 wechatPay, 22 aliPay, 23 unionPay. CHOICE for 1 and 2.
     */
    static String paywayName(String code) {
        switch (code) {
            case "21": return "wechatPay";
            case "22": return "aliPay";
            case "23": return "unionPay";
            case "2": return "quickPay";
            default: return "CARD";
        }
    }

    /**
     * Successful sales from startTime to endTime (yyyy-MM-dd), newest first, 20 after lastID; settleType 0 all,
     * 1 T+N, 2 D+0; payway 100 all or a receipt code.
     */
    private Object transList(Call c) {
        String start = c.param("startTime", "0000-00-00").replace("-", "");
        String end = c.param("endTime", "9999-99-99").replace("-", "") + "999999";
        String settle = c.param("settleType", "0");
        String payway = c.param("payway", "100");
        int last = Integer.parseInt(c.param("lastID", "0"));
        List<Map<String, Object>> list = new ArrayList<>();
        long sum = 0;
        int count = 0;
        synchronized (c.user.sales) {
            for (int i = c.user.sales.size() - 1; i >= 0; i--) {
                Store.Sale s = c.user.sales.get(i);
                boolean inRange = "success".equals(s.status) && s.transTime.compareTo(start) >= 0 && s.transTime.compareTo(end) <= 0
                        && (settle.equals("0") || settle.equals("D0".equals(s.settleType) ? "2" : "1"))
                        && (payway.equals("100") || payway.equals(s.payway));
                if (inRange) {
                    count++;
                    sum += s.amount;
                }
                if (inRange && (last <= 0 || Integer.parseInt(s.transId) < last) && list.size() < 20) {
                    list.add(listItem(s));
                }
            }
        }
        return ok("count", count, "amount", sum, "transList", list);
    }

    private Object tranInfo(Call c) {
        Store.User u = c.user;
        synchronized (u.sales) {
            for (Store.Sale s : u.sales) {
                if (s.transId.equals(c.param("transId"))) {
                    return ok("tranInfo", obj("amount", s.amount, "authNo", s.authNo, "batchNo", s.batchNo,
                            "cardNoWipe", mask(s.cardNo), "merchantName", u.merchantName, "merchantNo", u.merchantNo,
                            "voucherNo", s.voucherNo, "terminalNo", u.terminalNo, "operatorNo", "01", "referNo", s.refNo,
                            "transId", Integer.parseInt(s.transId), "payWay", s.payway, "acqMerchantNo", s.acqMerchantNo == null ? "" : s.acqMerchantNo,
                            "transNo", s.reqNo, "uuid", "sign_" + s.transId + ".png", "transTime", shown(s.transTime), "transType", tradeType(s),
                            "transStatus", "success".equals(s.status) ? 1 : 0, "settleStatus", "D0".equals(s.settleType) ? "已结算" : "待结算",
                            "signature", s.signature == null ? "" : "sign_" + s.transId + ".png"));
                }
            }
        }
        return fail("TRANS_NOT_FOUND", "未查询到该笔交易");
    }

    /** The successful card sales of one day (date yyyyMMdd or yyyy-MM-dd), as BillListActivity lists them. */
    private Object queryTrans(Call c) {
        Store.User u = c.user;
        String date = c.param("date", now().substring(0, 8)).replace("-", "");
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (u.sales) {
            for (Store.Sale s : u.sales) {
                if (s.transTime.startsWith(date) && "success".equals(s.status) && "1".equals(s.payway)) {
                    list.add(obj("terminalNo", u.terminalNo, "merchantNo", u.merchantNo, "merchantName", u.merchantName,
                            "amount", String.valueOf(s.amount), "transTime", s.transTime, "cardNoWipe", mask(s.cardNo),
                            "respNo", s.reqNo, "voucherNo", s.voucherNo, "respCode", s.respCode, "currency", "CNY",
                            "refNo", s.refNo, "authNo", s.authNo, "cardTail", c.enc(s.cardNo.substring(s.cardNo.length() - 4)),
                            "operatorNo", "01", "batchNo", s.batchNo, "transId", Integer.parseInt(s.transId),
                            "immediatePay", "D0".equals(s.settleType), "immediateSecPay", false));
                }
            }
        }
        return ok("terminalNo", u.terminalNo, "merchantNo", u.merchantNo, "merchantName", u.merchantName, "transactions", list);
    }
}
