/*
 * Groups the reader's callback contracts: one nested interface per device operation, plus the
 * enums those callbacks report. Most interfaces extend OnErrorListener, so an operation ends
 * either in its own success method or in the inherited error path. The success method often
 * carries a result such as bytes, a String or a model object. The open, close, destroy, send and
 * JSON listeners stand apart: they do not extend OnErrorListener and declare whatever failure
 * method they have themselves. Nothing here holds state or makes calls; it only fixes the method
 * names and argument types an implementer must provide.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosKeyBoardData;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTusnInfo;
import com.landicorp.mpos.reader.model.MposTrackData;
import com.landicorp.mpos.reader.model.UserData;

import org.json.JSONObject;

public interface BasicReaderListeners {

    /**
     * Levels are declared from BAD_BATTERY up to FULL_BATTERY, so ordinal() rises with charge;
     * inserting or reordering constants shifts every ordinal after the change.
     */
    public static enum DeviceElectricity {
        BAD_BATTERY,

        NEED_CHARGE,

        LOW_BATTERY,

        NORMAL_BATTERY,

        HIGH_BATTERY,

        FULL_BATTERY;
    }

    /**
     * Result kind handed to QpbocStartListener alongside six plain String fields, data1 through
     * data6, which this constant does not type, so handlers branch on the constant before reading
     * them.
     */
    public static enum QpbocStartTrade {
        OFFLINE_APPROVE,

        OFFLINE_REFUSE,

        TURN_ONLINE,

        TURN_PAYOFF,

        FAILURE;
    }

    /**
     * Combined constants such as MAGNETIC_IC_CARD_RFCARD exist only in this enum; CardType below
     * holds single interfaces only.
     */
    public static enum WaitCardType {
        MAGNETIC_CARD,

        IC_CARD,

        MAGNETIC_IC_CARD,

        RF_CARD,

        MAGNETIC_IC_CARD_RFCARD;
    }

    public static enum CardType {
        MAGNETIC_CARD,

        IC_CARD,

        RF_CARD;
    }

    /**
     * LOW_BATTERY here is a separate constant from DeviceElectricity.LOW_BATTERY; the two enums
     * are distinct types and cannot be compared or assigned to each other.
     */
    public static enum PrintState {
        PRINT_NORMAL,

        OUT_OF_PAPER,

        PRINT_BUSY,

        NOT_RESPONSE,

        PRINT_ERROR,

        LOW_BATTERY,

        NO_BATTERY;
    }

    public static enum CryptType {
        CRYPT_A,

        CRYPT_B;
    }

    public static enum QuerryMasterKeyResult {
        HAS_MATERKEY,

        NO_MASTERKEY;
    }

    public interface SetTerminalInfoListener extends OnErrorListener {
        void onSetTerminalInfoSucc();
    }

    public interface WaitingCardListener extends OnErrorListener {
        /**
         * Reports one CardType constant, never a WaitCardType combination, so a switch over the
         * three CardType values covers every non-null result.
         */
        void onWaitingCardSucc(CardType cardType);

        /**
         * Progress text goes through this method, separately from the single success result and
         * the inherited error path.
         */
        void onProgressMsg(String msg);
    }

    public interface InputPinLengthListener extends OnErrorListener {
        /**
         * The PIN block arrives with a separate int length instead of leaving the size to the
         * array alone.
         */
        void onInputPinSucc(byte[] pinblock, int len);
    }

    public interface RequestRSAPinListener extends OnErrorListener {
        void onRequestRSAPinSucc(byte[] pinblock, int len);
    }

    public interface InputPinListener extends OnErrorListener {
        /**
         * InputPinLengthListener, InputPinListener and YJ_InputPinListener all name their method
         * onInputPinSucc with different parameter lists, so one class can implement all three as
         * overloads.
         */
        void onInputPinSucc(byte[] pinblock);
    }

    public interface GetPANCipherListener extends OnErrorListener {
        void onGetPANCipherSucc(String cipherTxt);
    }

    public interface GetPANListener extends OnErrorListener {
        /**
         * The cipher and plain PAN results come through separate interfaces, each delivered as a
         * single String.
         */
        void onGetPANSucc(String panTxt);
    }

    public interface WaitForInputDataListener extends OnErrorListener {
        void onWaitForInputDataSucc(String inputData);
    }

    public interface GetTrackDataListener extends OnErrorListener {
        void onGetTrackDataSucc(MposTrackData mposTrackData);
    }

    public interface GetDeviceElectricityListener extends OnErrorListener {
        void onGetDeviceElectricitySucc(DeviceElectricity deviceElectricity);
    }

    public interface BeepListener extends OnErrorListener {
        void onBeepSucc();
    }

    public interface UpdateFirmwareListener extends OnErrorListener {
        /**
         * Converting this pair to a percentage with int arithmetic divides by total; for example,
         * 512 of 2048 gives 25. A zero total would throw ArithmeticException, so it must be
         * guarded.
         */
        void onDownloadProgress(int progress, int total);

        void onDownloadComplete();
    }

    public interface ResetDeviceListener extends OnErrorListener {
        void onResetDeviceSucc();
    }

    public interface EnterFirmwareUpdateModeListener extends OnErrorListener {
        void onEnterFirmwareUpdateModeSucc();
    }

    public interface PowerUpICCardListener extends OnErrorListener {
        void onPowerUpICCardSucc(String atr);
    }

    public interface PowerDownICCardListener extends OnErrorListener {
        void onPowerDownICCardSucc();
    }

    public interface GetRandomCodeListener extends OnErrorListener {
        void onGetRandomCodeSucc(String randomData);
    }

    public interface ActiveM1CardListener extends OnErrorListener {
        void onActiveM1CardSucc(String cardType, String uid, String extraData);
    }

    public interface PowerOffW1CardListener extends OnErrorListener {
        void onPowerOffW1CardSucc();
    }

    public interface SendAPDUListener extends OnErrorListener {
        /**
         * APDU responses come back as raw bytes, while SendCommandListnener below returns its
         * response as a String.
         */
        void onSendAPDUSucc(byte[] bytes);
    }

    public interface SendCommandListnener extends OnErrorListener {
        void onSendCommandSucc(String response);
    }

    public interface GetDeviceCapabilityListener extends OnErrorListener {
        void onGetDeviceCapabilitySucc(MPosCapability capability);
    }

    public interface QpbocStartListener extends OnErrorListener {
        /**
         * Seven positional arguments follow the enum, and all six data values share the String
         * type, so swapping two of them still compiles.
         */
        void onQpbocStartSucc(QpbocStartTrade qpbocStartTrade, String data1, String data2, String data3, String data4, String data5, String data6);
    }

    public interface DisplayLinesListener extends OnErrorListener {
        void onDisplayLinesSucc();
    }

    public interface ClearScreenListener extends OnErrorListener {
        void onClearScreenSucc();
    }

    public interface GetUserDataListener extends OnErrorListener {
        void onGetUserDataSucc(String userData);
    }

    public interface LightOnListener extends OnErrorListener {
        void onLightOnSucc();
    }

    public interface LightOffListener extends OnErrorListener {
        void onLightOffSucc();
    }

    public interface StartEmvTradeListener extends OnErrorListener {
        /**
         * Both this and FinalSelectListener deliver MPosSelectApplicationResult, so one handler
         * body can serve both callbacks.
         */
        void onStartEmvTradeSucc(MPosSelectApplicationResult mPosSelectApplicationResult);
    }

    public interface EMVProcessListener extends OnErrorListener {
        void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult);
    }

    public interface EMVContinueTradeListener extends OnErrorListener {
        void onEMVContinueTradeSucc(MPosEMVContinueTradeResult mPosEMVContinueTradeResult);
    }

    public interface EMVCompleteListener extends OnErrorListener {
        void onEMVCompleteSucc(MPosEMVCompleteResult mPosEMVCompleteResult);
    }

    public interface EMVStopListener extends OnErrorListener {
        void onEMVStopSucc();
    }

    public interface SetDateTimeListener extends OnErrorListener {
        void onSetDateTimeSucc();
    }

    public interface GetDateTimeListener extends OnErrorListener {
        /**
         * The date and time arrive as a String whose format this interface does not fix.
         */
        void onGetDateTimeSucc(String dateTime);
    }

    public interface SetUserDataListener extends OnErrorListener {
        void onSetUserDataSucc();
    }

    public interface LoadX509CrtListener extends OnErrorListener {
        void onLoadX509CrtSucc();
    }

    public interface ReadX509CrtListener extends OnErrorListener {
        void onReadX509CrtSucc(byte[] bytes);
    }

    public interface GetDeviceInfoListener extends OnErrorListener {
        void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo);
    }

    public interface GetTusnInfoListener extends OnErrorListener {
        void onGetTusnInfoSucc(MPosTusnInfo mPosTusnInfo);
    }

    public interface FinalSelectListener extends OnErrorListener {
        void onFinalSelectSucc(MPosSelectApplicationResult mPosSelectApplicationResult);
    }

    public interface SetTLVListener extends OnErrorListener {
        void onSetTLVSucc();
    }

    public interface SetQPSListener extends OnErrorListener {
        void onSetQPSSucc();
    }

    public interface ConfigDolListener extends OnErrorListener {
        void onConfigDolSucc();
    }

    public interface GetDolDataListener extends OnErrorListener {
        void onGetDolDataSucc(byte[] bytes);
    }

    public interface CancelTradeListener extends OnErrorListener {
        void onCancelTradeSucc();
    }

    public interface BackLightOnListener extends OnErrorListener {
        void onBackLightOnSucc();
    }

    public interface BackLightOffListener extends OnErrorListener {
        void onBackLightOffSucc();
    }

    public interface SetBackLightLevelListener extends OnErrorListener {
        void onSetBackLightLevelSucc();
    }

    public interface ClearScreenAndBackLightOffListener extends OnErrorListener {
        void onClearScreenAndBackLightOffSucc();
    }

    public interface DeleteAidListener extends OnErrorListener {
        void onDeleteAidSucc();
    }

    public interface AddAidListener extends OnErrorListener {
        void onAddAidSucc();
    }

    public interface ClearAidsListener extends OnErrorListener {
        void onClearAidsSucc();
    }

    public interface SetAidVersionListener extends OnErrorListener {
        void onSetAidVersionSucc();
    }

    public interface LoadSessionKeyListener extends OnErrorListener {
        void onLoadSessionKeySucc();
    }

    public interface LoadPinKeyListener extends OnErrorListener {
        void onLoadPinKeySucc();
    }

    public interface LoadTrackKeyListener extends OnErrorListener {
        void onLoadTrackKeySucc();
    }

    public interface LoadMacKeyListener extends OnErrorListener {
        void onLoadMacKeySucc();
    }

    public interface LoadTransferKeyListener extends OnErrorListener {
        void onLoadTransferKeySucc();
    }

    public interface EnctyprDataByMposListener extends OnErrorListener {
        void onEncryptDataByMposSucc(byte[] bytes);
    }

    public interface EncryptPinDataListener extends OnErrorListener {
        /**
         * Unlike the byte-array encrypt and decrypt callbacks around it, the encrypted PIN arrives
         * as a String.
         */
        void onEncryptPinSucc(String encryptedPin);
    }

    public interface DecryptDataByMposListener extends OnErrorListener {
        void onDecryptDataByMposSucc(byte[] bytes);
    }

    public interface CalcMacListener extends OnErrorListener {
        void onCalcMacSucc(byte[] bytes);
    }

    public interface UpdateMasterKeyListener extends OnErrorListener {
        void onUpdateMasterKeySucc();
    }

    public interface YJ_InputPinListener extends OnErrorListener {
        void onInputPinSucc(byte[] pinData, byte[] extraData);
    }

    public interface CreateKeyPairListtener extends OnErrorListener {
        /**
         * The generated key data comes back as a String, through a method named after the
         * interface rather than the Succ pattern used elsewhere.
         */
        void onCreateKeyPairListtener(String keyData);
    }

    public interface AddPubKeyCipherListener extends OnErrorListener {
        /**
         * Adding a key cipher returns a byte array, whereas AddPubKeyListener only signals
         * success.
         */
        void onAddPubKeyCipherSucc(byte[] bytes);
    }

    public interface ClearPubKeysListener extends OnErrorListener {
        void onClearPubKeysSucc();
    }

    public interface DeletePubKeyListener extends OnErrorListener {
        void onDeletePubKeySucc();
    }

    public interface AddPubKeyListener extends OnErrorListener {
        void onAddPubKeySucc();
    }

    public interface QuerryKeyInfoListener extends OnErrorListener {
        /**
         * keyInfo is a boxed Byte and may be null; assigning it to a plain byte unboxes it and
         * throws NullPointerException on null.
         */
        void onQuerryKeyInfoSucc(QuerryMasterKeyResult querryMasterKeyResult, Byte keyInfo);
    }

    public interface GetTrackDataCipherListener extends OnErrorListener {
        /**
         * The three track ciphertexts come as separate Strings plus extraData;
         * GetTrackDataPlainListener mirrors this without the extra field.
         */
        void onGetTrackDataCipherSucc(String track1Cipher, String track2Cipher, String track3Cipher, String extraData);
    }

    public interface GetTrackDataPlainListener extends OnErrorListener {
        void onGetTrackDataPlainSucc(String track1, String track2, String track3);
    }

    public interface TestCommunicationLinkListener extends OnErrorListener {
        void onTestCommunicationLinkSucc();
    }

    public interface PrintListener extends OnErrorListener {
        void onPrintSucc();
    }

    public interface GetPrintStateListener extends OnErrorListener {
        void onGetPrintStateSucc(PrintState printState);
    }

    public interface LoadMasterKeyListener extends OnErrorListener {
        void onLoadMasterKeySucc();
    }

    public interface AcquireKeyLoadRequestDataListener extends OnErrorListener {
        /**
         * The two acquire callbacks hand back byte arrays, while DispatchServerAuthenDataListener
         * only signals success.
         */
        void onAcquireKeyLoadRequestDataSucc(byte[] bytes);
    }

    public interface AcquireTerminalAuthenDataListener extends OnErrorListener {
        void onAcquireTerminalAuthenDataSucc(byte[] bytes);
    }

    public interface DispatchServerAuthenDataListener extends OnErrorListener {
        void onDispatchServerAuthenDataSucc();
    }

    public interface UpdateMasterKey extends OnErrorListener {
        /**
         * UpdateMasterKey declares onUpdateMasterKey, not the Succ-suffixed name of
         * UpdateMasterKeyListener, so the two are separate types and an implementation of one does
         * not satisfy the other.
         */
        void onUpdateMasterKey();
    }

    public interface AudioAdapterListener extends OnErrorListener {
        /**
         * Carries free-text progress messages in addition to the no-argument success callback.
         */
        void onAudioAdapterProgress(String progressMsg);

        void onAduioAdapterSucc();
    }

    public interface WaitingCardUnplugListener extends OnErrorListener {
        void onWaitingCardUnplugSucc();
    }

    public interface SetPubKeyVersionListener extends OnErrorListener {
        void onSetPubKeyVersionSucc();
    }

    public interface AddDataToM1CardListener extends OnErrorListener {
        void onAddDataToM1CardSucc();
    }

    public interface ReadM1CardDataListener extends OnErrorListener {
        /**
         * A plain M1 read returns a String, while SecureReadM1CardDataListener returns its data as
         * a byte array.
         */
        void onReadM1CardDataSucc(String data);
    }

    public interface WriteM1CardDataListener extends OnErrorListener {
        void onWriteM1CardDataSucc();
    }

    public interface CopyDataFromM1CardListener extends OnErrorListener {
        void onCopyDataFromM1CardSucc();
    }

    public interface SubDataFromM1CardListener extends OnErrorListener {
        void onSubDataFromM1CardSucc();
    }

    public interface AuthM1CardListener extends OnErrorListener {
        void onAuthM1CardSucc();
    }

    public interface GetSignImageListener extends OnErrorListener {
        void onGetSignImageSucc(byte[] bytes);
    }

    public interface GetDeviceKeyBoardListener extends OnErrorListener {
        void onGetDeviceKeyBoardSucc(MPosKeyBoardData mPosKeyBoardData);
    }

    public interface GetTaximeterDataListener extends OnErrorListener {
        void onGetTaximeterDataSucc(UserData userData);
    }

    //获取终端签名数据
    public interface GetSignatureDataListener extends OnErrorListener {
        /**
         * The signature data arrives as a String rather than as the byte arrays used by the
         * signing and MAC callbacks.
         */
        void onGetSignatureData(String readerSignatureData);
    }

    //安全写M1卡数据
    public interface SecureWriteM1CardDataListener extends OnErrorListener {
        void onSecureWriteM1CardDataSucc();
    }

    //安全读M1卡数据
    public interface SecureReadM1CardDataListener extends OnErrorListener {
        void onSecureReadM1CardDataSucc(byte[] readM1CardData);
    }

    //写冲正数据
    public interface WriteReversalListener extends OnErrorListener {
        void onWriteReversalSucc();
    }

    //读冲正数据
    public interface ReadReversalListener extends OnErrorListener {
        /**
         * Reversal data comes back as raw bytes; the write and clear callbacks carry no payload.
         */
        void onReadReversalSucc(byte[] reversaldata);
    }

    //清除冲正数据
    public interface ClearReversalListener extends OnErrorListener {
        void onClearReversalSucc();
    }

    /**
     * 获取加密类型的卡磁道数据
     */
    public interface GetCipherDataListener extends OnErrorListener {
        void onGetCipherData(byte[] bytes);
    }

    /**
     * 将明文数据或者用户自定义密钥加密后的数据进行分包
     */
    public interface PackAndEncDataListener extends OnErrorListener {
        void onPackAndEncData(byte[] bytes);
    }

    /**
     * 检查IC卡插入是否正确
     */
    public interface CheckICCardOnListener extends OnErrorListener {
        /**
         * The check result travels through the success path, so isOk set to false is still a
         * success callback, not an error.
         */
        void onCheckICCardOnSucc(boolean isOk);
    }

    /**
     * 生成二维码图片
     */
    public interface CreateQrCodeImageListener extends OnErrorListener {
        void onCreateQrCodeImageSucc();
    }

    /**
     * 获取脱机交易笔数
     */
    public interface GetOfflineFlowNumListener extends OnErrorListener {
        /**
         * The flow count arrives as a primitive int, so it cannot be null.
         */
        void onGetOfflineFlowNum(int num);
    }

    /**
     * 删除脱机交易
     */
    public interface DeleteOfflineFlowListener extends OnErrorListener {
        void onDeleteOfflineFlow();
    }

    /**
     * 删除全部脱机交易
     */
    public interface DeleteAllOfflineFlowListener extends OnErrorListener {
        void onDeleteAllOfflineFlow();
    }

    /**
     * 读取电子现金脱机交易
     */
    public interface ReadOfflineFlowListener extends OnErrorListener {
        void onReadOfflineFlowSucc(MPosQpbocReadFlowResult mPosQpbocReadFlowResult);
    }

    /**
     * 加载二维码证书
     */
    public interface LoadQrCodePublicKeyListener extends OnErrorListener {
        void onLoadQrCodePublicKeySucc();
    }


    /**
     * 打开设备
     */
    public interface OpenDeviceListener {
        void openSucc();

        /**
         * openFail carries no code or message, and this interface does not extend OnErrorListener,
         * so open failures reach the caller only through this method.
         */
        void openFail();
    }


    /**
     * 关闭设备
     */
    public interface CloseDeviceListener {
        /**
         * Only a success callback is declared, so this listener offers no path for a failed close.
         */
        void closeSucc();
    }

    /**
     * 销毁设备
     */
    public interface DestroyDeviceListener {
        /**
         * As with CloseDeviceListener, there is no failure method, so a failed destroy is not
         * reported here.
         */
        void destroySucc();
    }


    /**
     * 发送结果
     */
    public interface SendListener {
        void sendSucc();

        /**
         * A failed send reports an int return code, unlike openFail, which takes no argument.
         */
        void sendFail(int retCode);
    }


    /**
     * Both outcomes carry an org.json JSONObject, and the type does not extend OnErrorListener, so
     * errors arrive as onFailure data rather than through the shared error path.
     */
    public interface CilpRetrunListener{
        /**
         * 成功
         */
        void onSuccess(JSONObject sucess);
        /**
         * 失败
         */
        void onFailure(JSONObject err);
    }
}
