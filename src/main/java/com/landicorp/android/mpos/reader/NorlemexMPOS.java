/*
 * Wraps one shared BasicReader in a singleton and turns its calls into simpler ones: device search
 * and connection, display and print, key loading, card waiting, PIN entry, AID and public key
 * setup, track, PAN and MAC requests, and EMV/PBOC and qPBOC trades. Most methods forward to
 * basicReader, some after filling a parameter object with fixed values such as key index
 * LOAD_KEY_INDEX (0) and manufacturer code 1. The trade methods chain asynchronous reader calls
 * through nested listeners: each step starts only inside the success callback of the step before
 * it. An onError at any step ends that chain and is reported to the caller's listener. getInstance
 * must be called before anything else, because it builds the wrapper and initialises basicReader
 * with the first Context it receives.
 */
package com.landicorp.android.mpos.reader;

import android.content.Context;
import android.util.Log;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.MPosCardData;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.android.mpos.reader.util.MposLibUtils;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.CardHolderValidationStep;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class NorlemexMPOS {
    /**
     * Written to the log on every call of either openDevice overload.
     */
    private static final String SDK_VER = "cne_mpos_reader_V1.0.9_20181026_02";
    /**
     * Created lazily by getInstance and then kept for the life of the process. It stays null if
     * the constructor throws, so a later getInstance call tries again.
     */
    private static NorlemexMPOS mBasicSimpleReader;
    /**
     * Obtained from BasicReader.getInstance() and initialised once in the constructor. Every
     * operation below goes through this object, so callers share one reader connection and its
     * state.
     */
    protected BasicReader basicReader;
    protected long mCommandId;
    /**
     * Used as the key ID in all four load*Key methods and as the key index for PIN entry, track
     * data, MAC and PAN requests. Changing it moves every one of those operations to a different
     * key slot together.
     */
    private static final byte LOAD_KEY_INDEX = 0x00;
    /**
     * Holds the Context given to the first successful getInstance call; Contexts passed to later
     * calls are not stored.
     */
    private Context mContext;

    /**
     * Private so that only getInstance creates the wrapper. init(context) runs once here, so this
     * is where the reader is tied to a Context.
     */
    private NorlemexMPOS(Context context) {
        this.mContext = context;
        basicReader = BasicReader.getInstance();
        basicReader.init(context);
    }

    /**
     * Synchronized so that two threads cannot both see null and build two wrappers that each call
     * init. Once an instance exists, the context argument is ignored and the same object is
     * returned.
     */
    public synchronized static NorlemexMPOS getInstance(Context context) {
        if (null != mBasicSimpleReader) {
            return mBasicSimpleReader;
        } else {
            try {
                mBasicSimpleReader = new NorlemexMPOS(context);
            } catch (Exception e) {
                // Any exception from BasicReader.getInstance() or init() is swallowed, and the
                // caller gets null instead of a wrapper.
                mBasicSimpleReader = null;
            }
            return mBasicSimpleReader;
        }
    }

    /**
     * Enable loggers.
     *
     * @param bShow
     */
    public void setShowLog(boolean bShow) {
        basicReader.setShowLog(bShow);
    }

    /**
     * To modify charset.
     *
     * @param charset
     */
    public void setCharset(String charset) {
        // Calls the static BasicReader.setCharset, so the change applies at class level and not
        // only to this wrapper's reader.
        BasicReader.setCharset(charset);
    }


    public void startSearchDev(CommunicationManagerBase.DeviceSearchListener searchListener, boolean isDoubleMode, boolean is2C, long k21BluetoothDelayTime) {
        // All four search arguments are forwarded unchanged. Found devices arrive through
        // searchListener and are the DeviceInfo values that openDevice expects.
        basicReader.startSearchDev(searchListener, isDoubleMode, is2C, k21BluetoothDelayTime);
    }

    public void stopSearchDev() {
        basicReader.stopSearchDev();
    }

    /**
     * @param deviceInfo The device to open，basicReader.startSearchDev() to get it。
     * @param listener
     */
    public void openDevice(DeviceInfo deviceInfo, BasicReaderListeners.OpenDeviceListener listener) {
        // Logs the library version at error level under the tag NorlemexMpos, then opens without a
        // communication mode. This overload is not synchronized, unlike the one below.
        Log.e("NorlemexMpos", "lib ver = " + SDK_VER);
        basicReader.openDevice(deviceInfo, listener);
    }

    /**
     * 选择连接模式
     *
     * @param communicationMode
     * @param deviceInfo        The device to open，basicReader.startSearchDev() to get it。
     * @param listener
     */
    public synchronized void openDevice(CommunicationManagerBase.CommunicationMode communicationMode, DeviceInfo deviceInfo, BasicReaderListeners.OpenDeviceListener listener) {
        Log.e("NorlemexMpos", "lib ver = " + SDK_VER);
        // Synchronized on the wrapper, so two open requests with an explicit mode cannot
        // interleave through this overload.
        basicReader.openDevice(communicationMode, deviceInfo, listener);
    }

    /**
     * While opening the device, it may take time. Call this method if you wish to stop it.
     */
    public void breakOpenProcess() {
        basicReader.breakOpenProcess();
    }

    public void closeDevice(BasicReaderListeners.CloseDeviceListener listener) {
        basicReader.closeDevice(listener);
    }

    /**
     * Get device time.
     *
     * @param listener
     */
    public void getDateTime(BasicReaderListeners.GetDateTimeListener listener) {
        basicReader.getDateTime(listener);
    }

    protected void getDeviceCapability(BasicReaderListeners.GetDeviceCapabilityListener listener) {
        // Protected, so it is visible only to subclasses and to classes in this package.
        basicReader.getDeviceCapability(listener);
    }

    /**
     * Get electricity.
     *
     * @param listener
     */
    public void getDeviceElectricity(BasicReaderListeners.GetDeviceElectricityListener listener) {
        basicReader.getDeviceElectricity(listener);
    }

    /**
     * Get device information.
     *
     * @param listener
     */
    public void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener) {
        // Sends the fixed second argument 0x0A. getUserData calls the same reader method with 0
        // when it needs the client serial number.
        basicReader.getDeviceInfo(listener, (byte) 0x0A);
    }

    /**
     * Whether is connected with a device?
     *
     * @return
     */
    public boolean isConnected() {
        return basicReader.isConnected();
    }

    protected String getLibVersion() {
        return BasicReader.getLibVersion();
    }

    /**
     * @param row
     * @param col
     * @param content
     * @param asc
     * @param waitTimes
     * @param listener
     */
    public void displayLines(int row, int col, String content, boolean asc, int waitTimes,
                             BasicReaderListeners.DisplayLinesListener listener) {
        // Every argument is passed through unchanged. The result or error arrives on listener.
        basicReader.displayLines(row, col, content, asc, waitTimes, listener);
    }

    /**
     * @param margin
     * @param slip
     * @param timeout
     * @param listener
     */
    public void printSlip(int margin, ArrayList<MPosPrintLine> slip, int timeout, BasicReaderListeners.PrintListener listener) {
        // The public name is printSlip, but it maps onto basicReader.print with the same arguments
        // in the same order.
        basicReader.print(margin, slip, timeout, listener);
    }

    /**
     * Query key information.
     *
     * @param listener
     */
    public void querryKeyInfo(BasicReaderListeners.QuerryKeyInfoListener listener) {
        basicReader.querryKeyInfo(listener);
    }

    /**
     * @param masterKeyIndex
     * @param newMacKey
     * @param listener
     */
    public void loadMacKey(Byte masterKeyIndex, byte[] newMacKey, BasicReaderListeners.LoadMacKeyListener listener) {
        // All four load*Key methods build the same LoadKeyParameter (caller's master key index,
        // caller's key bytes, key ID LOAD_KEY_INDEX). They differ only in which basicReader method
        // receives it. masterKeyIndex is a boxed Byte.
        LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
        loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
        loadKeyParameter.setKey(newMacKey);
        loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
        basicReader.loadMacKey(loadKeyParameter, listener);
    }

    /**
     * @param masterKeyIndex
     * @param newPinKey
     * @param listener
     */
    public void loadPinKey(Byte masterKeyIndex, byte[] newPinKey, final BasicReaderListeners.LoadPinKeyListener listener) {
        // Same parameter layout as loadMacKey. Only the target basicReader call differs.
        LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
        loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
        loadKeyParameter.setKey(newPinKey);
        loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
        basicReader.loadPinKey(loadKeyParameter, listener);
    }

    /**
     * @param masterKeyIndex
     * @param newTrackKey
     * @param listener
     */
    public void loadTrackKey(Byte masterKeyIndex, byte[] newTrackKey, final BasicReaderListeners.LoadTrackKeyListener listener) {
        // Same parameter layout as loadMacKey, sent through loadTrackKey.
        LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
        loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
        loadKeyParameter.setKey(newTrackKey);
        loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
        basicReader.loadTrackKey(loadKeyParameter, listener);
    }

    /**
     * @param masterKeyIndex
     * @param newSessionKey
     * @param listener
     */
    public void loadSessionKey(Byte masterKeyIndex, byte[] newSessionKey, final BasicReaderListeners.LoadSessionKeyListener listener) {
        // Same parameter layout as loadMacKey, sent through loadSessionKey.
        LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
        loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
        loadKeyParameter.setKey(newSessionKey);
        loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
        basicReader.loadSessionKey(loadKeyParameter, listener);
    }

    /**
     * @param cardType
     * @param zyArea
     * @param otherCue
     * @param timeout
     * @param listener
     */
    public void waitingCard(BasicReaderListeners.WaitCardType cardType, String zyArea, String otherCue, int timeout,
                            BasicReaderListeners.WaitingCardListener listener) {
        // The two prompt strings, the card type and the timeout are forwarded unchanged. The
        // reader reports the card event on listener.
        basicReader.waitingCard(cardType, zyArea, otherCue, timeout, listener);
    }

    /**
     * @param inputPinParameter
     * @param listener
     */
    public void inputPin(InputPinParameter inputPinParameter, BasicReaderListeners.InputPinListener listener) {
        MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();
        // A null or empty amount is replaced with twelve zero digits before hex conversion. The
        // replacement is written into the caller's InputPinParameter, so the caller sees the
        // changed amount afterwards.
        if (inputPinParameter.getAmount() == null || inputPinParameter.getAmount().equals("")) {
            inputPinParameter.setAmount("000000000000");
        }
        // The object created on the line above is replaced here. The timeout is unboxed and
        // narrowed to a byte, so values above 127 wrap: 60 stays 60, but 200 becomes -56. The
        // amount hex string becomes bytes, two digits per byte, so twelve digits give six bytes.
        // The first argument is fixed at 1 and the key index is LOAD_KEY_INDEX.
        inputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1, LOAD_KEY_INDEX, (byte) (int) inputPinParameter.getTimeout(), StringUtil.hexStr2Bytes(inputPinParameter.getAmount()), inputPinParameter.getCardNO());
        basicReader.inputPin(inputPinDataIn, listener);
    }

    public void AddAid(byte[] aidTerminal, BasicReaderListeners.AddAidListener listener) {
        // The raw terminal AID bytes go to MposLibUtils.parseAid together with a fixed four-byte
        // array. The parsed MPosAID is what the reader receives.
        MPosAID tmpAidParameter = MposLibUtils.parseAid(new byte[]{0x00, 0x00, 0x00, 0x00}, aidTerminal);
        basicReader.AddAid(tmpAidParameter, listener);
    }

    public void addPubKey(byte[] keyTerminal, BasicReaderListeners.AddPubKeyListener listener) {
        MPosAddPublicKeyParameter pubParameter = new MPosAddPublicKeyParameter();
        // Replaces the object built on the line above with the one parsed from a fixed four-byte
        // array plus the caller's key bytes.
        pubParameter = MposLibUtils.parsePublicKey(new byte[]{0x00, 0x00, 0x00, 0x00}, keyTerminal);
        basicReader.addPubKey(pubParameter, listener);
    }

    /**
     * Clear all AIDs.
     *
     * @param listener
     */
    public void clearAids(BasicReaderListeners.ClearAidsListener listener) {
        basicReader.clearAids(listener);
    }

    /**
     * Clear public keys.
     *
     * @param listener
     */
    public void clearPubKey(BasicReaderListeners.ClearPubKeysListener listener) {
        // Always sends the fixed ID 0x02. The caller cannot pick which key set is cleared.
        byte pubKeyID = 0x02;
        basicReader.clearPubKey(pubKeyID, listener);
    }

    public void startPBOC(final StartPBOCParam parameter, final BasicReaderListeners.EMVProcessListener processListener, final PBOCStartListener pbocStartListener) {
        //emv start
        final MPosEMVStartParameter emvStartPatamter = new MPosEMVStartParameter();
        emvStartPatamter.setAuthorizedAmount(parameter.getAuthorizedAmount());
        emvStartPatamter.setDate(parameter.getDate());
        emvStartPatamter.setForbidContactCard(parameter.isForbidContactCard());
        emvStartPatamter.setForbidContactlessCard(parameter.isForbidContactlessCard());
        emvStartPatamter.setForbidMagicCard(parameter.isForbidMagicCard());
        // forceOnline is copied only when the caller set it. Otherwise MPosEMVStartParameter keeps
        // its own default.
        if (parameter.getForceOnline() != null) {
            emvStartPatamter.setForceOnline(parameter.getForceOnline());
        }
        emvStartPatamter.setOtherAmount(parameter.getOtherAmount());
        emvStartPatamter.setTime(parameter.getTime());
        emvStartPatamter.setTransactionType(parameter.getTransactionType());
        //EMV Process
        List<String> listTags = new ArrayList<String>();
        listTags.add("9F26");
        listTags.add("9F27");
        listTags.add("9F10");
        listTags.add("9F37");
        listTags.add("9F36");
        listTags.add("95");
        listTags.add("9A");
        listTags.add("9C");
        listTags.add("9F02");
        listTags.add("5F2A");
        listTags.add("82");
        listTags.add("9F1A");
        listTags.add("9F03");
        listTags.add("9F33");
        listTags.add("9F34");
        listTags.add("9F35");
        listTags.add("9F1E");
        listTags.add("84");
        listTags.add("9F09");
        listTags.add("9F41");
        // The DOL is configured first. startEMVTrade is issued only from onConfigDolSucc, so a
        // configuration failure never starts a trade.
        basicReader.configDOL(DOLType.ONLINE_DOL, listTags, new BasicReaderListeners.ConfigDolListener() {
            @Override
            public void onError(int errorCode, String message) {
                pbocStartListener.onError(errorCode, message);
            }

            @Override
            public void onConfigDolSucc() {
                // The selected application in selectApp is not used here. The chain moves straight
                // on to EMVProcess.
                basicReader.startEMVTrade(emvStartPatamter, new BasicReaderListeners.StartEmvTradeListener() {
                    @Override
                    public void onError(int errorCode, String message) {
                        pbocStartListener.onError(errorCode, message);
                    }

                    @Override
                    public void onStartEmvTradeSucc(MPosSelectApplicationResult selectApp) {
                        // EMVProcess is called with a null first argument.
                        basicReader.EMVProcess(null, new BasicReaderListeners.EMVProcessListener() {
                            @Override
                            public void onError(int errorCode, String message) {
                                pbocStartListener.onError(errorCode, message);
                            }

                            @Override
                            public void onEMVProcessSucc(final MPosEMVProcessResult emvProcessResult) {
                                // The caller receives the process result (PAN and related card
                                // data) before the trade is continued. Any later failure still
                                // arrives only on pbocStartListener.
                                processListener.onEMVProcessSucc(emvProcessResult);
                                final MPosCardHolderValidResult cardValidResult = new MPosCardHolderValidResult();
                                // The reader is told that cardholder validation is COMPLETE by
                                // ONLINE_PIN_AUTH before any PIN has been entered. The PIN, if
                                // any, is collected after EMVContinueTrade succeeds.
                                cardValidResult.setStep(CardHolderValidationStep.COMPLETE);
                                cardValidResult.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);
                                basicReader.EMVContinueTrade(cardValidResult, new BasicReaderListeners.EMVContinueTradeListener() {
                                    @Override
                                    public void onError(int errorCode, String message) {
                                        pbocStartListener.onError(errorCode, message);
                                    }

                                    @Override
                                    public void onEMVContinueTradeSucc(final MPosEMVContinueTradeResult continueTradeResult) {
                                        // The branch is chosen by the authentication the card
                                        // process reported. WITHOUT_ONLINE_PIN finishes at once
                                        // with no PIN. Any other value prompts for a PIN first.
                                        if (emvProcessResult.getAuthentication().compareTo(MPosEMVProcessResult.CardHolderAuthentication.WITHOUT_ONLINE_PIN) == 0) {
                                            // Builds the result with no PIN data and the whole
                                            // continue-trade DOL as IC card data. APPROVE, DENIAL,
                                            // IC_FALL_BACK and ONLINE_REQUEST map to the
                                            // StartPBOCResultOption of the same name. Any other
                                            // option leaves the result's option unset. The same
                                            // mapping is repeated in both PIN callbacks below.
                                            StartPBOCResult pbocResult = new StartPBOCResult();
                                            pbocResult.setPwdData(null);
                                            // Uses the full DOL array. pbocInputPin instead drops
                                            // the DOL's first byte.
                                            pbocResult.setICCardData(continueTradeResult.getDol());
                                            //设置交易结果选项
                                            if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE) == 0) {
                                                pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.APPROVE);
                                            } else if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL) == 0) {
                                                pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.DENIAL);
                                            } else if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.IC_FALL_BACK) == 0) {
                                                pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.IC_FALL_BACK);
                                            } else if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) == 0) {
                                                pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST);
                                            }
                                            pbocStartListener.onPBOCStartSuccess(pbocResult);
                                        } else {
                                            MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();
                                            // The PIN prompt uses a fixed 60-second timeout. It
                                            // takes the amount from the authorized amount of the
                                            // start parameters and the card number from the EMV
                                            // process result, not from any value the caller
                                            // passes.
                                            inputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1, LOAD_KEY_INDEX, (byte) 60, StringUtil.hexStr2Bytes(emvStartPatamter.getAuthorizedAmount()), emvProcessResult.getPan());
                                            basicReader.inputPin(inputPinDataIn, new BasicReaderListeners.InputPinListener() {
                                                @Override
                                                public void onError(int errorCode, String message) {
                                                    // Error code MPOS_RET_NO_PIN from PIN entry is not passed on
                                                    // as an error. The result is delivered as a success
                                                    // with null PIN data, the same as in the no-PIN
                                                    // branch. Every other code ends the chain through
                                                    // pbocStartListener.onError.
                                                    if (errorCode == BasicReader.MPOS_RET_NO_PIN) {
                                                        StartPBOCResult pbocResult = new StartPBOCResult();
                                                        pbocResult.setPwdData(null);
                                                        pbocResult.setICCardData(continueTradeResult.getDol());
                                                        //设置交易结果选项
                                                        if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE) == 0) {
                                                            pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.APPROVE);
                                                        } else if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL) == 0) {
                                                            pbocResult.setOption((StartPBOCResult.StartPBOCResultOption.DENIAL));
                                                        } else if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.IC_FALL_BACK) == 0) {
                                                            pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.IC_FALL_BACK);
                                                        } else if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) == 0) {
                                                            pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST);
                                                        }
                                                        pbocStartListener.onPBOCStartSuccess(pbocResult);
                                                    } else {
                                                        pbocStartListener.onError(errorCode, message);
                                                    }
                                                }

                                                @Override
                                                public void onInputPinSucc(byte[] pin) {
                                                    // The PIN block returned by the reader becomes
                                                    // pwdData. IC card data and option are filled
                                                    // exactly as in the no-PIN branch.
                                                    StartPBOCResult pbocResult = new StartPBOCResult();
                                                    pbocResult.setPwdData(pin);
                                                    pbocResult.setICCardData(continueTradeResult.getDol());
                                                    //设置交易结果选项
                                                    if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE) == 0) {
                                                        pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.APPROVE);
                                                    } else if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL) == 0) {
                                                        pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.DENIAL);
                                                    } else if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.IC_FALL_BACK) == 0) {
                                                        pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.IC_FALL_BACK);
                                                    } else if (continueTradeResult.getOption().compareTo(MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) == 0) {
                                                        pbocResult.setOption(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST);
                                                    }
                                                    // This is the only success exit of the PIN path. No
                                                    // result is reported until the reader answers the
                                                    // PIN prompt.
                                                    pbocStartListener.onPBOCStartSuccess(pbocResult);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 启动PBOC完成复杂电子交易过程
     *
     * @param parameter
     * @param configDolListener
     * @param startEmvTradeListener
     * @param processListener
     */
    public void startPBOC(final StartPBOCParam parameter, final BasicReaderListeners.ConfigDolListener configDolListener, final BasicReaderListeners.StartEmvTradeListener startEmvTradeListener, final BasicReaderListeners.EMVProcessListener processListener) {
        //emv start
        final MPosEMVStartParameter emvStartPatamter = new MPosEMVStartParameter();
        // This startPBOC overload stops after EMVProcess. It does no continue-trade step and no
        // PIN prompt, so the caller must go on, for example through pbocInputPin.
        // configDolListener and startEmvTradeListener are optional and only see their own success.
        // processListener is required and receives every error from all three steps.
        emvStartPatamter.setAuthorizedAmount(parameter.getAuthorizedAmount());
        emvStartPatamter.setDate(parameter.getDate());
        emvStartPatamter.setForbidContactCard(parameter.isForbidContactCard());
        emvStartPatamter.setForbidContactlessCard(parameter.isForbidContactlessCard());
        emvStartPatamter.setForbidMagicCard(parameter.isForbidMagicCard());
        // As in the other overload, forceOnline is set only when non-null.
        if (parameter.getForceOnline() != null) {
            emvStartPatamter.setForceOnline(parameter.getForceOnline());
        }
        emvStartPatamter.setOtherAmount(parameter.getOtherAmount());
        emvStartPatamter.setTime(parameter.getTime());
        emvStartPatamter.setTransactionType(parameter.getTransactionType());
        //EMV Process
        List<String> listTags = new ArrayList<String>();
        // Same twenty online DOL tags, in the same order, as the other startPBOC overload.
        listTags.add("9F26");
        listTags.add("9F27");
        listTags.add("9F10");
        listTags.add("9F37");
        listTags.add("9F36");
        listTags.add("95");
        listTags.add("9A");
        listTags.add("9C");
        listTags.add("9F02");
        listTags.add("5F2A");
        listTags.add("82");
        listTags.add("9F1A");
        listTags.add("9F03");
        listTags.add("9F33");
        listTags.add("9F34");
        listTags.add("9F35");
        listTags.add("9F1E");
        listTags.add("84");
        listTags.add("9F09");
        listTags.add("9F41");
        basicReader.configDOL(DOLType.ONLINE_DOL, listTags, new BasicReaderListeners.ConfigDolListener() {
            @Override
            public void onError(int errorCode, String message) {
                // DOL configuration errors go to processListener, not configDolListener, so
                // configDolListener never has its onError called.
                processListener.onError(errorCode, message);
            }

            @Override
            public void onConfigDolSucc() {
                // A null configDolListener is allowed. The chain continues to startEMVTrade either
                // way.
                if (configDolListener != null) {
                    configDolListener.onConfigDolSucc();
                }
                basicReader.startEMVTrade(emvStartPatamter, new BasicReaderListeners.StartEmvTradeListener() {
                    @Override
                    public void onError(int errorCode, String message) {
                        processListener.onError(errorCode, message);
                    }

                    @Override
                    public void onStartEmvTradeSucc(MPosSelectApplicationResult selectApp) {
                        // A null startEmvTradeListener is allowed. EMVProcess starts regardless.
                        if (startEmvTradeListener != null) {
                            startEmvTradeListener.onStartEmvTradeSucc(selectApp);
                        }
                        basicReader.EMVProcess(null, new BasicReaderListeners.EMVProcessListener() {
                            @Override
                            public void onError(int errorCode, String message) {
                                processListener.onError(errorCode, message);
                            }

                            @Override
                            public void onEMVProcessSucc(MPosEMVProcessResult result) {
                                // The chain ends here. The caller decides whether and how to
                                // collect a PIN and continue the trade.
                                processListener.onEMVProcessSucc(result);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * PBOC 发起输入密码的过程
     *
     * @param inputPinParameter
     * @param pbocStartListener
     */
    public void pbocInputPin(InputPinParameter inputPinParameter, final PBOCStartListener pbocStartListener) {
        MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();
        // Unlike inputPin, no default is applied to the amount, so the caller must supply it. The
        // timeout is narrowed to a byte the same way. The PIN is collected first and
        // EMVContinueTrade runs only afterwards, the reverse of the order inside the full
        // startPBOC chain.
        inputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1, LOAD_KEY_INDEX, (byte) (int) inputPinParameter.getTimeout(), StringUtil.hexStr2Bytes(inputPinParameter.getAmount()), inputPinParameter.getCardNO());
        basicReader.inputPin(inputPinDataIn, new BasicReaderListeners.InputPinListener() {
            @Override
            public void onError(int errorCode, String message) {
                pbocStartListener.onError(errorCode, message);
            }

            @Override
            public void onInputPinSucc(final byte[] pwdData) {
                final MPosCardHolderValidResult cardValidResult = new MPosCardHolderValidResult();
                cardValidResult.setStep(CardHolderValidationStep.COMPLETE);
                // Reports validation as COMPLETE by ONLINE_PIN_AUTH once the PIN has been
                // captured, so the reader can finish its first-pass processing.
                cardValidResult.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);
                basicReader.EMVContinueTrade(cardValidResult, new BasicReaderListeners.EMVContinueTradeListener() {
                    @Override
                    public void onError(int errorCode, String message) {
                        pbocStartListener.onError(errorCode, message);
                    }

                    @Override
                    public void onEMVContinueTradeSucc(final MPosEMVContinueTradeResult continueTradeResult) {
                        StartPBOCResult pbocResult = new StartPBOCResult();
                        pbocResult.setPwdData(pwdData);
                        // The first byte of the DOL is dropped: a 10-byte DOL gives 9 bytes of IC
                        // card data, copied from index 1. If the result or its DOL is null or
                        // empty, IC card data stays unset. No result option is set on this path.
                        if ((null != continueTradeResult) && (null != continueTradeResult.getDol()) && (continueTradeResult.getDol().length > 0)) {
                            byte[] iccData = new byte[continueTradeResult.getDol().length - 1];
                            System.arraycopy(continueTradeResult.getDol(), 1, iccData, 0, continueTradeResult.getDol().length - 1);
                            pbocResult.setICCardData(iccData);
                        }
                        pbocStartListener.onPBOCStartSuccess(pbocResult);
                    }
                });

            }
        });
    }

    /**
     * PBOC 联机数据处理
     *
     * @param onlineData
     * @param processListener
     */
    public void onlineDataProcess(final PBOCOnlineData onlineData, final PBOCOnlineDataProcessListener processListener) {
        MPosPBOCOnlineData pbocOnlineData = new MPosPBOCOnlineData();
        // A copy of the caller's response code and online data is taken. The callbacks below read
        // this copy rather than the caller's object.
        final PBOCOnlineData finalOnlineData = new PBOCOnlineData();
        finalOnlineData.setAuthRespCode(onlineData.getAuthRespCode());
        finalOnlineData.setOnlineData(onlineData.getOnlineData());
        // The response DOL tags configured before EMVComplete. The reader uses this list for the
        // data returned by getResponDOL in the completion result.
        List<String> dol2Tags = new ArrayList<String>();
        dol2Tags.add("9F33");// Terminal Capabilities
        dol2Tags.add("95");// TVR
        dol2Tags.add("9F37");// Unpredictable Number
        dol2Tags.add("9F1E");// Interface Device Serial Number
        dol2Tags.add("9F10");// Issuer Application Data
        dol2Tags.add("9F26");// Application Cryptogram
        dol2Tags.add("9F36");// Application TransactionCounter
        dol2Tags.add("82");// Application Interchange Profile
        dol2Tags.add("9F1A");// Terminal Country Code
        dol2Tags.add("9A");// Transaction Date
        // The order is configure the response DOL, then EMVComplete. A configDOL error stops here
        // and EMVComplete is never sent.
        basicReader.configDOL(DOLType.RESPONSE_DOL, dol2Tags, new BasicReaderListeners.ConfigDolListener() {
            @Override
            public void onError(int errorCode, String message) {
                if (processListener != null) {
                    processListener.onError(errorCode, message);
                }
            }

            @Override
            public void onConfigDolSucc() {
                // The host response is parsed as BER-TLV into a table keyed by tag hex string.
                // Only tags 91 (issuer authentication data), 71 and 72 (issuer scripts) are taken
                // from it. Each of these is copied only when present, so a response holding just
                // 91 leaves both script fields unset.
                Hashtable<String, BERTLV> table = TlvUtils.parseTLV(finalOnlineData.getOnlineData());
                BERTLV issuerAuthentication = table.get("91");//Issuer Authentication Data
                if (null != issuerAuthentication) {
                    byte[] issuerData = issuerAuthentication.getValueBytes();
                    pbocOnlineData.setIssuerAuthentication(issuerData);
                }
                // The authorization response code is always passed on, including when it is null.
                pbocOnlineData.setAuthorizationRespCode(finalOnlineData.getAuthRespCode());
                BERTLV script71 = table.get("71");
                if (null != script71) {
                    pbocOnlineData.setScript71(script71.getValueBytes());
                }
                BERTLV script72 = table.get("72");
                if (null != script72) {
                    pbocOnlineData.setScript72(script72.getValueBytes());
                }
                basicReader.EMVComplete(pbocOnlineData, new BasicReaderListeners.EMVCompleteListener() {
                    @Override
                    public void onError(int errorCode, String message) {
                        if (processListener != null) {
                            processListener.onError(errorCode, message);
                        }
                    }

                    @Override
                    public void onEMVCompleteSucc(MPosEMVCompleteResult result) {
                        OnlineDataProcessResult onlineDataProcessResult = new OnlineDataProcessResult();
                        // The completion DOL becomes IC card data. AC_APPROVE, AC_DENIAL and
                        // IC_TRADE_FAILED map to the OnlineDataProcessOption of the same name. Any
                        // other AC leaves the option unset.
                        onlineDataProcessResult.setICCardData(result.getResponDOL());
                        //设置联机数据处理结果
                        if (result.getAc().compareTo(MPosEMVCompleteResult.AC.AC_APPROVE) == 0) {
                            onlineDataProcessResult.setOnlineDataProcessOption(OnlineDataProcessResult.OnlineDataProcessOption.APPROVE);
                        } else if (result.getAc().compareTo(MPosEMVCompleteResult.AC.AC_DENIAL) == 0) {
                            onlineDataProcessResult.setOnlineDataProcessOption(OnlineDataProcessResult.OnlineDataProcessOption.DENIAL);
                        } else if (result.getAc().compareTo(MPosEMVCompleteResult.AC.IC_TRADE_FAILED) == 0) {
                            onlineDataProcessResult.setOnlineDataProcessOption(OnlineDataProcessResult.OnlineDataProcessOption.IC_TRADE_FAILED);
                        }
                        // processListener is null-checked on every path, so passing null still
                        // runs completion on the reader but reports nothing.
                        if (processListener != null) {
                            processListener.onPBOCOnlineDataProcess(onlineDataProcessResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * PBOC 停止事件
     *
     * @param stopListener
     */
    public void PBOCStop(final PBOCStopListener stopListener) {
        // Forwards EMVStop and converts its two callbacks into the PBOCStopListener callbacks one
        // for one.
        basicReader.EMVStop(new BasicReaderListeners.EMVStopListener() {
            @Override
            public void onError(int errorCode, String message) {
                stopListener.onError(errorCode, message);
            }

            @Override
            public void onEMVStopSucc() {
                stopListener.onPBOCStopSuccess();
            }
        });
    }

    public void qpbocStartTrade(final MPosQPBOCStartTradeParameter qpbocTradeData, final BasicReaderListeners.EMVProcessListener processListener, final PBOCStartListener startListener) {
        // Configures the same twenty online DOL tags as startPBOC before starting the contactless
        // trade. A configuration error reaches startListener and the trade is never started.
        List<String> dol2Tags = new ArrayList<String>();
        dol2Tags.add("9F26");// Application Cryptogram
        dol2Tags.add("9F27");// Cryptogram Information Data
        dol2Tags.add("9F10");// Issuer Application Data
        dol2Tags.add("9F37");// Unpredictable Number
        dol2Tags.add("9F36");// Application TransactionCounter
        dol2Tags.add("95");// Terminal Verification Results
        dol2Tags.add("9A");// Transaction Date
        dol2Tags.add("9C");// Transaction Type
        dol2Tags.add("9F02");// Amount, Authorised
        dol2Tags.add("5F2A");// Transaction Currency Code
        dol2Tags.add("82");// Application Interchange Profile
        dol2Tags.add("9F1A");// Terminal Country Code
        dol2Tags.add("9F03");// Amount, Other
        dol2Tags.add("9F33");// Terminal Capabilities
        dol2Tags.add("9F34");// CVM Results
        dol2Tags.add("9F35");// Terminal Type
        dol2Tags.add("9F1E");// Interface Device Serial Number
        dol2Tags.add("84");// Dedicated File Name
        dol2Tags.add("9F09");// Application Version Number (Terminal)
        dol2Tags.add("9F41");// Transaction Sequence Counter
        basicReader.configDOL(DOLType.ONLINE_DOL, dol2Tags, new BasicReaderListeners.ConfigDolListener() {
            @Override
            public void onError(int errorCode, String message) {
                startListener.onError(errorCode, message);
            }

            @Override
            public void onConfigDolSucc() {
                basicReader.qpbocStartTrade(qpbocTradeData, new BasicReaderListeners.QpbocStartListener() {
                    @Override
                    public void onError(int errorCode, String message) {
                        startListener.onError(errorCode, message);
                    }

                    @Override
                    public void onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade startTrade, String iccTlvData, String cardNo, String secondEquiData, String cardSeq, String cardSeqCounter, String equiDataCipher) {
                        // Only TURN_ONLINE continues. It hands the card data to processListener,
                        // then prompts for a PIN. Every other QpbocStartTrade value ends with
                        // onError code -1 and a fixed failure message, and the card data is
                        // discarded.
                        if (startTrade == BasicReaderListeners.QpbocStartTrade.TURN_ONLINE) {
                            MPosEMVProcessResult processResult = new MPosEMVProcessResult();
                            // iccTlvData arrives as a hex string and is converted to bytes here
                            // and again for the final result.
                            processResult.setICCardData(StringUtil.hexStr2Bytes(iccTlvData));
                            processResult.setPan(cardNo);
                            processResult.setTrack2(secondEquiData);
                            processResult.setTracke2Cipher(equiDataCipher);
                            processResult.setPanSerial(cardSeq);
                            processResult.setExpireData(cardSeqCounter);
                            // processListener sees the card data before the PIN is requested. Its
                            // onError is never called by this method.
                            processListener.onEMVProcessSucc(processResult);
                            // 0x3C is 60, the same PIN timeout used in startPBOC.
                            MPosInputPinDataIn inputPinData = MposLibUtils.createMPosInputPinDataIn((byte) 0x01, LOAD_KEY_INDEX, (byte) 0x3C, StringUtil.hexStr2Bytes(qpbocTradeData.getTradeAmount()), cardNo);
                            basicReader.inputPin(inputPinData, new BasicReaderListeners.InputPinListener() {
                                @Override
                                public void onError(int errorCode, String message) {
                                    startListener.onError(errorCode, message);
                                }

                                @Override
                                public void onInputPinSucc(byte[] pwdData) {
                                    StartPBOCResult startPBOCResult = new StartPBOCResult();
                                    startPBOCResult.setPwdData(pwdData);
                                    // The option is always ONLINE_REQUEST on this path, because
                                    // only TURN_ONLINE reaches it.
                                    startPBOCResult.setOption(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST);
                                    startPBOCResult.setICCardData(StringUtil.hexStr2Bytes(iccTlvData));
                                    startListener.onPBOCStartSuccess(startPBOCResult);
                                }
                            });
                        } else {
                            startListener.onError(-1, "交易失败");
                        }
                    }
                });
            }
        });
    }

    public void getTrackDataCipher(BasicReaderListeners.GetTrackDataCipherListener listener) {
        // Fixed request values: PAN cache 1, timeout byte 96, track key LOAD_KEY_INDEX and
        // manufacturer code 1. getTrackDataCipherAndCardNo reuses this method, so it gets the same
        // values.
        MPosTrackParameter trackParameter = new MPosTrackParameter();
        trackParameter.setPanCache((byte) 1);
        trackParameter.setTimeout((byte) 96);
        trackParameter.setTrackKeyIndex(LOAD_KEY_INDEX);
        trackParameter.setManufacturerCode((byte) 0x01);
        basicReader.getTrackDataCipher(trackParameter, listener);
    }

    /**
     * 获取磁道明文
     */
    public void getTrackDataPlain(BasicReaderListeners.GetTrackDataPlainListener listener) {
        // Same values as getTrackDataCipher except that no manufacturer code is set.
        MPosTrackParameter trackParameter = new MPosTrackParameter();
        trackParameter.setPanCache((byte) 1);
        trackParameter.setTimeout((byte) 96);
        trackParameter.setTrackKeyIndex(LOAD_KEY_INDEX);
        basicReader.getTrackDataPlain(trackParameter, listener);
    }

    public void calculateMac(byte[] dataIn, BasicReaderListeners.CalcMacListener listener) {
        // The MAC is computed over the caller's bytes with key LOAD_KEY_INDEX and manufacturer
        // code 1.
        MPocCalculateMacDataIn macDataIn = new MPocCalculateMacDataIn();
        macDataIn.setMacKeyIndex(LOAD_KEY_INDEX);
        macDataIn.setMacDataIn(dataIn);
        macDataIn.setManufacturerCode((byte) 0x01);
        basicReader.calculateMac(macDataIn, listener);
    }

    /**
     * Get logic card number, plain data.
     *
     * @param listener
     */
    public void getPANPlain(BasicReaderListeners.GetPANListener listener) {
        // Requests the plain card number with force-swipe 0, key LOAD_KEY_INDEX and manufacturer
        // code 1.
        PANParameter panParameter = new PANParameter();
        panParameter.setManufacturerCode((byte) 0x01);
        panParameter.setForceSwipe((byte) 0x00);
        panParameter.setDataKeyIndex(LOAD_KEY_INDEX);
        basicReader.getPANPlain(panParameter, listener);
    }

    /**
     * Get logic card number, cipher data.
     *
     * @param listener
     */
    public void getPANCipher(BasicReaderListeners.GetPANCipherListener listener) {
        PANParameter panParameter = new PANParameter();
        panParameter.setManufacturerCode((byte) 0x01);
        panParameter.setForceSwipe((byte) 0x00);
        panParameter.setDataKeyIndex(LOAD_KEY_INDEX);
        // setManufacturerCode is called twice, so the value sent is 0x00, unlike getPANPlain,
        // which sends 0x01.
        panParameter.setManufacturerCode((byte) 0x00);
        basicReader.getPANCipher(panParameter, listener);
    }

    /**
     * Put the device into firmware update mode.
     *
     * @param listener
     */
    public void enterFirmwareUpdateMode(BasicReaderListeners.EnterFirmwareUpdateModeListener listener) {
        basicReader.enterFirmwareUpdateMode(listener);
    }

    /**
     * Upgrade firmware.
     *
     * @param filePath
     * @param downloadCallback
     */
    public void updateFirmware(String filePath, DownloadCallback downloadCallback) {
        basicReader.updateFirmware(filePath, downloadCallback);
    }

    /**
     * @param type 0: batch NO; otherwise: trace NO.
     * @param no
     */
    public void setUserData(int type, String no, BasicReaderListeners.SetUserDataListener listener, int waitTimes) {
        // Both batch and trace numbers go through setTraceNO. Any exception while building or
        // sending is swallowed, and in that case listener is never called.
        try {
            UserData userData = new UserData();
            if (type == 0) {
                userData.setBatchNo(no);
            } else {
                userData.setTraceNo(no);
            }
            basicReader.setTraceNO(userData, listener, waitTimes);
        } catch (Exception e) {
        }
    }

    /**
     * @param type 1: client serial number from the device info; otherwise read from the reader.
     */
    public void getUserData(int type, final BasicReaderListeners.GetUserDataListener traceNoListener, int waitTimes) {
        // Type 1 reads device info with argument 0 and returns its clientSN through
        // onGetUserDataSucc. waitTimes is not used on this path. Every other type, including 0, is
        // passed unchanged to getTraceNO.
        if (type == 1) {
            basicReader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
                @Override
                public void onError(int errorCode, String message) {
                    traceNoListener.onError(errorCode, message);
                }

                @Override
                public void onGetDeviceInfoSucc(MPosDeviceInfo info) {
                    traceNoListener.onGetUserDataSucc(info.clientSN);
                }
            }, (byte) 0);
        } else {
            basicReader.getTraceNO(type, traceNoListener, waitTimes);
        }
    }

    /**
     * Power up IC slot
     *
     * @param listener
     */
    public void powerUpICCard(BasicReaderListeners.PowerUpICCardListener listener) {
        // The no-slot overload always uses slot 0.
        byte slot = 0;
        basicReader.powerUpICCard(slot, listener);
    }

    /**
     * Power down IC slot
     *
     * @param listener
     */
    public void powerDownICCard(BasicReaderListeners.PowerDownICCardListener listener) {
        byte slot = 0;
        // Always powers down slot 0. There is no overload that takes a slot.
        basicReader.powerDownICCard(slot, listener);
    }

    /**
     * Power up IC slot
     *
     * @param slot
     * @param listener
     */
    public void powerUpICCard(byte slot, BasicReaderListeners.PowerUpICCardListener listener) {
        basicReader.powerUpICCard(slot, listener);
    }

    /**
     * @param keyIndex
     * @param newKey
     * @param listener
     */
    public void loadMasterKey(Byte keyIndex, byte[] newKey, BasicReaderListeners.LoadMasterKeyListener listener) {
        // The key index and key bytes go straight to the reader, with no LoadKeyParameter and no
        // fixed key ID.
        basicReader.loadMasterKey(keyIndex, newKey, listener);
    }

    /**
     * Cancel the current trade.
     */
    public void cancleTrade() {
        // The public name is cancleTrade, but it calls cancelExchange.
        basicReader.cancelExchange();
    }

    /**
     * Get card number and track data cipher in one call.
     *
     * @param listener
     */
    public synchronized void getTrackDataCipherAndCardNo(final GetTrackDataCipherAndPanListener listener) {
        // Runs two reader requests in sequence and fills one MPosCardData: the plain PAN first,
        // then the encrypted tracks. The track request starts only after the PAN succeeds, and an
        // error from either request goes to listener. The serial number returned with the tracks
        // is not stored in the result.
        final MPosCardData data = new MPosCardData();
        PANParameter panParameter = new PANParameter();
        panParameter.setManufacturerCode((byte) 0x01);
        panParameter.setForceSwipe((byte) 0x00);
        panParameter.setDataKeyIndex(LOAD_KEY_INDEX);
        basicReader.getPANPlain(panParameter, new BasicReaderListeners.GetPANListener() {
            @Override
            public void onError(int errorCode, String message) {
                listener.onError(errorCode, message);
            }

            @Override
            public void onGetPANSucc(String result) {
                data.setCardNo(result);
                // Goes through this class's getTrackDataCipher, so the track request uses the same
                // fixed cache, timeout, key index and manufacturer values.
                getTrackDataCipher(new BasicReaderListeners.GetTrackDataCipherListener() {
                    @Override
                    public void onError(int errorCode, String message) {
                        listener.onError(errorCode, message);
                    }

                    @Override
                    public void onGetTrackDataCipherSucc(String track1, String track2, String track3, String serialno) {
                        data.setTrack1(track1);
                        data.setTrack2(track2);
                        data.setTrack3(track3);
                        listener.onGetTrackDataCipherAndPanSuccess(data);
                    }
                });
            }
        });
    }


}
