// Stands in for the merchant server (which can't be had): its stored state. Users with their
// merchant data, work keys and sessions, bound readers, bank cards, sales, messages, SMS/image codes.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    /** A merchant user as the server keeps it. Tests may change the public fields after registerUser. */
    public static class User {
        public String loginName;
        public String password;
        public String gesturePassword;
        public String name;
        public String idNumber;
        public String merchantNo;
        public String merchantName;
        public String terminalNo;
        public boolean isMobileMerchant = true;
        public boolean isPosMerchant = false;
        public int posStatus = 1;
        public boolean locked;
        public int wrongPasswords;
        /** Issued at each password login; gesture and fingerprint logins send it back as tokenPwd. */
        public String loginToken;
        /** Set when the next login must pass the image + SMS code check first (respCode highLogin). */
        public boolean highRisk;
        /** Four digits realStatus, merchantStatus, accountStatus, signatureStatus (0 unsubmitted, 1 verified, 2 invalid, 3 submitted, 4 suspended). */
        public String t1Status = "1111";
        /** Two digits merchantTradeStatus, accountD0Status. */
        public String d0Status = "00";
        public boolean isMerchantD0;
        public String feeRate = "0.60";
        public String d0FeeRate = "0.05";
        /** 2 while the server has unbound the merchant's reader (the app then asks to bind one again). */
        public int opType = 1;
        /** true shows the receipt tab's merchant-type row (the category / acquirer choice). */
        public boolean perfectBillBlackStatus;
        public String leaguerStatus = "unOpen";
        public String vipStartTime;
        public String vipEndTime;
        public boolean creditCardBound;
        public Reader reader;
        public String settleBankName = "中国工商银行";
        public String settleAccountNo = "6222020200112233445";
        public String settleUnionBankNo = "102100099996";
        public final Map<String, String> reasons = new LinkedHashMap<>();
        public final List<Card> cards = java.util.Collections.synchronizedList(new ArrayList<Card>());
        public final List<Sale> sales = java.util.Collections.synchronizedList(new ArrayList<Sale>());
        public final List<Message> messages = java.util.Collections.synchronizedList(new ArrayList<Message>());
        /** Discounts received: payType, amount (cents), createTme, remark. */
        public final List<String[]> discounts = java.util.Collections.synchronizedList(new ArrayList<String[]>());
        public final Map<String, String> authData = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        /** The discount account: "open" once the merchant has received discounts, else "noJoin". */
        public String discountStatus() {
            return discounts.isEmpty() ? "noJoin" : "open";
        }

        /** What the discounts received leave to use (cents). */
        public long discountAvailable() {
            long sum = 0;
            synchronized (discounts) {
                for (String[] d : discounts) {
                    sum += Long.parseLong(d[1]);
                }
            }
            return sum;
        }

        /** A paid membership: open for 30 days from now (yyyy-MM-dd, as VipValidateActivity reads it). */
        public void openMembership() {
            java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
            leaguerStatus = "open";
            vipStartTime = day.format(new java.util.Date());
            vipEndTime = day.format(new java.util.Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        }
    }

    /** A card reader bound to a user; its keys are set at each sign-in. */
    public static class Reader {
        public String model;
        public String ksnNo;
        public String macAddress;
        public boolean bluetooth = true;
        /** The type id of the model in the app's reader table. */
        public String deviceType = "0";
        /** Terminal master key (32 hex) the reader holds; the work keys go out under it. */
        public String masterKey = Store.DEFAULT_MASTER_KEY;
        public byte[] pinKey;
        public byte[] macKey;
        public byte[] trackKey;
        /** AES key (16 characters) for a PIN typed in the app. */
        public String appPinKey;
        public int traceNo = 1;
        public boolean icParamsLoaded;
        public boolean pledgePaid;
    }

    /** A test card the server's issuer knows: PAN and PIN, balance in cents. */
    public static class Card {
        public String cardNo;
        public String pin;
        public String bankName = "中国工商银行";
        public String accountName;
        public String mobile;
        public String cardType = "借记卡";
        public long balance = 1000000;
        public boolean self = true;
        public String id;
    }

    public static class Sale {
        public String transId;
        public String reqNo;
        public String reqTime;
        public String transTime;
        public long amount;
        public String cardNo;
        public String ksnNo;
        /** TransactionQueryActivity's receipt codes: 1 bank card, 2 quick pay, 21 WeChat, 22 Alipay, 23 UnionPay QR. */
        public String payway = "1";
        /** sale, or what the order pays for: leaguer (a membership), pledge (the reader's opening deposit). */
        public String transType = "sale";
        public String status = "success";
        public String respCode;
        public String voucherNo;
        public String batchNo = "000001";
        public String refNo;
        public String authNo;
        public String settleType = "T1";
        public String mccId;
        public String acqMerchantNo;
        public String icScriptResult;
        public String orderNo;
        public byte[] signature;
    }

    public static class Message {
        public String id;
        public int newsType;
        public String title;
        public String content;
        public String time;
        public String linkText = "";
        public String linkAddress = "";
        public boolean read;
    }

    /** One work key handed out at /getWorkKey.action; the token is the device id the app sent. */
    public static class Session {
        public String token;
        public String signKey;
        public User user;
        public long lastActive = System.currentTimeMillis();
        public boolean signedIn;
        public final java.util.Set<String> nonces = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    }

    public static final String DEFAULT_MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Tokens whose session ended because the same user logged in again elsewhere. */
    public final java.util.Set<String> replacedTokens = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Known test cards by PAN. */
    public final Map<String, Card> cards = new ConcurrentHashMap<>();
    /** Last SMS code sent per mobile+type, and image codes per mobile. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, String> imageCodes = new ConcurrentHashMap<>();
    /** Activation codes a reader can be activated with (16 hex) -> product. */
    public final Map<String, String> activeCodes = new ConcurrentHashMap<>();
    /** Risk reports from /environmentalSafety.action: login name -> codes. */
    public final List<String[]> riskReports = java.util.Collections.synchronizedList(new ArrayList<String[]>());
    /** Master keys of readers the factory loaded with another key than the default (ksn -> 32 hex). */
    public final Map<String, String> readerMasterKeys = new ConcurrentHashMap<>();
    /** Work keys the factory loaded into readers that take none from the app (ksn -> 32 hex): sign-in keeps them. */
    public final Map<String, String> readerWorkKeys = new ConcurrentHashMap<>();
    /** Every SMS the server sent: mobile, text. */
    public final List<String[]> smsOutbox = java.util.Collections.synchronizedList(new ArrayList<String[]>());
    public final List<Sale> allSales = java.util.Collections.synchronizedList(new ArrayList<Sale>());
    public String latestVersion = "1.0";
    public String latestVersionDesc = "修复已知问题";
    /** Versions below this one must update. */
    public String forceVersion = "0";
    public byte[] latestApk = new byte[0];
    /** The dynamic home page: "0" is the app's own default version, so the app keeps its built-in entries. */
    public String homePageVersion = "0";
    /** Entries {title (Base64 of the text), code, imageUrl, linkUrl, remark} of the home page's quick row, common grid, banner. */
    public final List<Map<String, Object>> homeQuick = new ArrayList<>();
    public final List<Map<String, Object>> homeCommon = new ArrayList<>();
    public final List<Map<String, Object>> homeBanner = new ArrayList<>();

    public Session sessionOf(String loginName) {
        for (Session s : sessions.values()) {
            if (s.user != null && s.user.loginName.equals(loginName)) {
                return s;
            }
        }
        return null;
    }
}
