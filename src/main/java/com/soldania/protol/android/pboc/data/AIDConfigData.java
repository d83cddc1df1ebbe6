package com.soldania.protol.android.pboc.data;

/**
 * Fields are package-private with no accessors, so only code in this package can read or set them.
 * All start as null.
 */
public class AIDConfigData {
    String aid; // AID（应用标识）
    String selectIndicator; // 选项标识（部分选择/全部选择以及是否支持CDCVM用户验证方式）
    String appVersionNumberTerminal; // 交易卡上的应用版本号
    String tacDenial; // TAC拒绝
    String tacOnLine; // TAC联机
    String tacDefault; // TAC缺省
    String targetPercentageForRandomSelection; // 随机选择目标百分数
    String maxTargetPercentageForBiasedRandomSelection; // 随机选择最大目标百分数
    String thresholdValueForBiasedRandomSelection; // 偏置随机选择阀值
    String terminalFloorLimit; // 终端限额
    String onLinePinCapability; // 联机PIN支持能力
    String defaultDDOL; // 缺省DDOL
    String TransLimit; // 非接触交易限额
    String nciccCVMLimit; // 非接触CVM限额
    String nciccTransLimit; // 非接触交易限额
    String nciccOffLineFloorLimit; // 非接触脱机最低限额
    String ecCapability; // 电子现金支持属性
    String coreConfigType; // 内核设定类型
}
