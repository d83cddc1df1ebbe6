package smit.manager.common;

/**
 * The SMIT API hands out the same EMV result as the Landi reader model (pan, track2, panSerial).
 */
public class MPosEMVProcessResult extends com.landicorp.mpos.reader.model.MPosEMVProcessResult {
}
