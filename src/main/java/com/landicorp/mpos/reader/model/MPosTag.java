/*
 * Gathers in one place the tag identifiers used for tagged data items, each written as an
 * upper-case hex string. Every member is a public static final String set from a literal, so Java
 * treats it as a compile-time constant that callers inline. The no-argument constructor does
 * nothing, and no instance is needed. The set mixes standard EMV tag numbers, such as 9F02, 9A and
 * 5F2A, with values in the FFxx and DFxx ranges. Several names share one value, so the meaning of
 * a shared tag depends on the command it is used with.
 */
package com.landicorp.mpos.reader.model;

public class MPosTag {
    /**
     * Three consecutive tags, FF3A to FF3C, one for each value held by MPosTusnInfo: the support
     * flag, the plain value and the encrypted value.
     */
    public static final String TAG_TUSN_ENC = "FF3C";
    public static final String TAG_TUSN = "FF3B";
    public static final String TAG_IS_SUPPORT_TUSN = "FF3A";

    /**
     * The three TAC tags take FF60 to FF62 but are declared out of numeric order; only the string
     * value matters, not the order of declaration.
     */
    public static final String TAG_TAC_Denial = "FF62";
    public static final String TAG_TAC_DEFAULT = "FF60";
    public static final String TAG_TAC_ONLINE = "FF61";
    public static final String TAG_REVERSAL_INFO = "FF5E";
    public static final String TAG_RID = "FF5A";
    /**
     * 9F1B is a standard EMV two-byte tag. Under BER-TLV coding a first byte whose low five bits
     * are all ones (9F, 5F, DF, FF) takes a second byte, so these tags are four hex digits while
     * tags such as 9A or 8A are two.
     */
    public static final String TAG_FLOOR_LIMIT = "9F1B";
    public static final String TAG_PUBLICKEY_INDEX = "FF59";
    public static final String TAG_PUBLICKEY_MOD = "FF58";
    public static final String TAG_PUBLICKEY_TYPE = "FF57";
    public static final String TAG_RANDOM_PERCENT = "FF65";
    public static final String TAG_RANDOM_PERCENT_MAX = "FF64";
    public static final String TAG_RANDOM_LIMIT = "FF63";
    public static final String TAG_DDOL = "FF66";
    public static final String TAG_PUBLICKEY_HASH_CHECKVALUE = "FF67";
    public static final String TAG_PUBLICKEY_EXP = "FF68";
    public static final String TAG_AID_VERSION = "FF69";
    public static final String TAG_PUBLICKEY_VERSION = "FF6A";
    public static final String TAG_AID_TYPE = "FF5C";
    /**
     * 71 and 72 are one-byte tags, so these strings are two characters long; anything that splits
     * or compares tag strings must handle both two- and four-digit lengths.
     */
    public static final String TAG_EMV_71_SCRIPT = "71";
    public static final String TAG_EMV_72_SCRIPT = "72";
    public static final String TAG_EMV_TRANSACTION_DATE = "9A";
    public static final String TAG_EMV_FORCE_ONLINE = "FF49";
    public static final String TAG_EMV_TRANSACTION_TYPE = "9C";
    public static final String TAG_EMV_TRANSACTION_TIME = "9F21";
    public static final String TAG_EMV_OTHER_AMOUNT = "9F03";
    public static final String TAG_EMV_AUTHORIZED_AMOUNT = "9F02";
    public static final String TAG_EMV_AUTH_RESP_CODE = "8A";
    public static final String TAG_EMV_AUTH_CODE = "89";
    public static final String TAG_EMV_ISS_AUTH = "91";
    public static final String TAG_EMV_TRADE_RESULT = "FF71";
    public static final String TAG_CARDHOLDER_AUTH_WAY = "FF6C";
    public static final String TAG_CARDHOLDER_VALID_STEP = "FF6F";
    public static final String TAG_CREDENTIAL_TYPE = "FF6D";
    public static final String TAG_CREDENTIAL_NO = "FF6E";
    public static final String TAG_NEED_PIN = "FF7C";
    public static final String TAG_NEED_SIGN = "FF7D";
    public static final String TAG_NO_PIN_AMOUNT = "FF7E";
    public static final String TAG_NO_SINGE_AMOUNT = "FF7F";
    public static final String TAG_OFFLINE_PIN = "FF70";
    public static final String TAG_SIGN_IMAGE = "FF35";
    /**
     * DF01 is also the value of TAG_KSN, so looking a value up under either name finds the same
     * item.
     */
    public static final String TAG_QIANFANG_TRADE_SN = "DF01";
    public static final String TAG_QIANFANG_REMOTE_KEY = "DF02";
    public static final String TAG_QIANFANG_RANDOM = "DF03";
    /**
     * FF02 is also the value of TAG_SERIAL_NO.
     */
    public static final String TAG_SWIFT_NUM = "FF02";
    /**
     * FF33 is also the value of TAG_ORDER_ID.
     */
    public static final String TAG_ORDER_NUM = "FF33";

    /**
     * FF36 is also the value of TAG_PUPKEY_CIPHER.
     */
    public static final String TAG_QRCODE_CONTENT = "FF36";
    /**
     * FF78 is shared by three names: this one, TAG_CREATE_KEYPAIR on the next line and
     * TAG_X509_PIN_LENGTH.
     */
    public static final String TAG_QRCODE_PUBKEY = "FF78";
    /**
     * Same value as TAG_QRCODE_PUBKEY, so the two names cannot be told apart by value.
     */
    public static final String TAG_CREATE_KEYPAIR = "FF78";

    public static final String TAG_CARD_TYPE = "FF4E";
    public static final String TAG_ICC_ATR = "FF4F";
    public static final String TAG_DATE_TIME = "FF50";
    //MERCHANT
    public static final String TAG_MERCHANT_NO = "FF51";
    public static final String TAG_MERCHANT_NAME = "FF52";
    public static final String TAG_TERMINAL_NO = "FF53";
    public static final String TAG_DEVICE_ELECTRICITY = "FF54";
    /**
     * The percentage reading uses FF30, outside the FF5x block that holds its neighbour
     * TAG_DEVICE_ELECTRICITY (FF54).
     */
    public static final String TAG_DEVICE_ELECTRICITY_PERCENT = "FF30";
    public static final String TAG_DOL_TYPE = "FF55";
    public static final String TAG_DOL_DATA = "FF56";
    public static final String TAG_PUBLICKEY_EXPIRE_DATE = "FF5B";

    public static final String TAG_HARDWARE_SN = "FF1E";
    public static final String TAG_PINPAD_SN = "FF22";
    public static final String TAG_PRODUCT_SN = "FF21";
    public static final String TAG_HARDWARE_PRODUCT_TYPE = "FF1F";
    public static final String TAG_HARDWARE_PRODUCT_VERSION = "FF20";
    public static final String TAG_MANUFACTURER_CODE = "FF1C";
    public static final String TAG_SOFTWARE_VER_CTRL = "FF27";
    public static final String TAG_SOFTWARE_VER_BOOT = "FF28";
    public static final String TAG_SOFTWARE_VER_USER = "FF26";
    public static final String TAG_SOFTWARE_VER_FILESYS = "FF2A";

    public static final String TAG_HARDWARE_VER = "FF29";
    public static final String TAG_IDLE_SCROLL_LINE = "FF2B";
    public static final String TAG_TPDU = "FF2C";
    /**
     * 9F06 and 9F09 are standard EMV tags placed among the FFxx values.
     */
    public static final String TAG_AID = "9F06";
    public static final String TAG_APP_VERSION = "9F09";

    public static final String TAG_DATA_KEY_INDEX = "FF45";
    public static final String TAG_TRACK_KEY_INDEX = "FF44";
    
    /**
     * Same value as TAG_SWIFT_NUM (FF02).
     */
    public static final String TAG_SERIAL_NO = "FF02";


    public static final String TAG_CIPHET_TYPE = "FF7B";
    public static final String TAG_PUBKEY_MODEL = "FF7A";

    public static final String TAG_MASTERKEY_INFO = "FF79";
    public static final String TAG_MASTERKEY128_ID = "FF41";
    /**
     * 5F2A is the standard EMV currency-code tag. TAG_AMOUNT on the next line uses FF04, not 9F02,
     * which is declared above as TAG_EMV_AUTHORIZED_AMOUNT.
     */
    public static final String TAG_MONEY_CODE = "5F2A";
    public static final String TAG_AMOUNT = "FF04";
    /**
     * The DF3x block runs from DF30 to DF39 with DF33 unused; TAG_TARGET_BLOCL_NO, at DF4A, lies
     * outside it.
     */
    public static final String TAG_BLOCK_NO_SECURE = "DF35";
    public static final String TAG_ENCTYPT_DATA = "DF34";
    public static final String TAG_ENCRYPT_TYPE = "DF36";
    public static final String TAG_WRITE_M1CARD = "DF38";
    public static final String TAG_BLOCK_NO = "DF37";
    public static final String TAG_ADD_M1CARD = "DF39";
    public static final String TAG_M1CARD_ATQ="DF30";
    public static final String TAG_M1CARD_SERIAL="DF31";
    public static final String TAG_M1CARD_TYPE="DF32";

    /**
     * Same value as the trade-SN tag in the DF01 to DF03 group.
     */
    public static final String TAG_KSN = "DF01";
    public static final String TAG_MAC_KEY_INDEX = "FF43";
    public static final String TAG_MAC_DATAIN = "FF10";

    public static final String TAG_BATCH_NUM = "FF2D";
    public static final String TAG_REFERENCE_NUM = "FF2E";
    public static final String TAG_ABILITY = "FF2F";
    public static final String TAG_ASI = "FF5D";
    public static final String TAG_TRACK_CIPHER = "FF08";

    public static final String TAG_TARGET_BLOCL_NO = "DF4A";

    public static final String TAG_CLIENT_SN = "FF76";
    public static final String TAG_OPER_MODE = "FF09";
    //PIN
    public static final String TAG_PIN = "FF07";
    public static final String TAG_PIN_KEY_INDEX = "FF42";
    /**
     * 5F24, 5F20 and 5F34 in this block are standard EMV two-byte tags, mixed in with FFxx values.
     */
    public static final String TAG_EXPIREDATA = "5F24";
    public static final String TAG_APDU_CMD = "FF4C";
    public static final String TAG_CRYPT_RANDOM = "FF40";
    public static final String TAG_WORKKEY_ID = "DF24";
    public static final String TAG_USER_DATA = "FF31";
    public static final String TAG_CARDHOLDERNAME = "5F20";

    public static final String TAG_PAN = "FF03";
    public static final String TAG_PANSERIAL = "5F34";
    public static final String TAG_PIN_INPUT_TIMEOUT = "FF05";
    public static final String TAG_READCARD_TIMEOUT = "FF06";
    public static final String TAG_SET_INPUTTYPE = "FF32";
    public static final String TAG_SIGN_DATA = "FF34";
    /**
     * Same FF36 as TAG_QRCODE_CONTENT. TAG_SIGNATURE_DATA on the next line repeats FF35 from
     * TAG_SIGN_IMAGE.
     */
    public static final String TAG_PUPKEY_CIPHER = "FF36";
    public static final String TAG_SIGNATURE_DATA = "FF35";
    public static final String TAG_PAN_CIPHER = "FF0F";
    public static final String TAG_MAC = "FF0E";
    public static final String TAG_TRACK1 = "FF0B";
    public static final String TAG_TRACK2 = "FF0C";
    public static final String TAG_TRACK3 = "FF0D";
    public static final String TAG_TRACK1_CIPHER = "FF23";
    public static final String TAG_TRACK2_CIPHER = "FF24";
    public static final String TAG_TRACK3_CIPHER = "FF25";

    /**
     * Same FF34 as TAG_SIGN_DATA. The next line repeats FF33 from TAG_ORDER_NUM.
     */
    public static final String TAG_ATTRIBUTE_CODE = "FF34";
    public static final String TAG_ORDER_ID = "FF33";
    public static final String TAG_X509_PIN = "FF48";
    /**
     * The third name for FF78, along with TAG_QRCODE_PUBKEY and TAG_CREATE_KEYPAIR.
     */
    public static final String TAG_X509_PIN_LENGTH = "FF78";
    public static final String TAG_X509_CERT_ID = "FF46";
    public static final String TAG_X509_CERT = "FF47";

    public static final String TAG_QPBOC_OFFLINEFLOW = "FF74";
    public static final String TAG_GETCIPHER_DATA = "FF73";
    public static final String TAG_SETCIPHER_DATA = "FF72";
    public static final String TAG_MASTERKEY_KCV = "FF75";

    /**
     * The flag, display and print tags from here to TAG_PRINT_PAGES lie between FF11 and FF1B and
     * are declared out of numeric order.
     */
    public static final String TAG_BACKUP_PAN_FLAG = "FF1B";
    public static final String TAG_CLEAR_SCREEN_FLAG = "FF17";
    public static final String TAG_FORCE_READ_CARD_FLAG = "FF1A";
    public static final String TAG_DISPLAY_TIMEOUT = "FF16";
    public static final String TAG_DISPLAY_TEXT_BY_LINE_COLUMN = "FF13";
    public static final String TAG_PRINT_DATA = "FF12";
    public static final String TAG_FORMATTED_PAN_BLOCK = "FF18";
    public static final String TAG_FORMATTED_MAC_BLOCK = "FF19";
    public static final String TAG_FORMATTED_DISPLAY_CONTENG = "FF15";
    public static final String TAG_PRINT_PAGES = "FF11";

    public static final String TAG_PRINT_STATE = "FF37";

    /**
     * The file tags DF20 to DF23 follow field order: name, maximum length, content, record number.
     */
    public static final String TAG_FILE_NAME = "DF20";
    public static final String TAG_FILE_MAX_LENGTH = "DF21";
    public static final String TAG_FILE_CONTEXT = "DF22";
    public static final String TAG_FILE_RECORD_NO = "DF23";

    /**
     * No-op public constructor; every member is static, so an instance carries no state.
     */
    public MPosTag() {
    }
}
