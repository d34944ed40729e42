package unnamed;

import co.jalrizo.corelib.CallType;

/**
 * The switch map of LegacySettingsMigrator.callTypeToCode, by CallType ordinal: the incoming kinds
 * (1 to 3, code 1) and missed (4, code 2). The outgoing kinds stay 0 (code 0).
 */
public final class CallTypeSwitchMap {
    public static final int[] $SwitchMap$co$jalrizo$corelib$CallType = new int[CallType.values().length];

    static {
        $SwitchMap$co$jalrizo$corelib$CallType[CallType.INCOMING.ordinal()] = 1;
        $SwitchMap$co$jalrizo$corelib$CallType[CallType.SECOND_INCOMING.ordinal()] = 2;
        $SwitchMap$co$jalrizo$corelib$CallType[CallType.ANSWERED_ELSEWHERE.ordinal()] = 3;
        $SwitchMap$co$jalrizo$corelib$CallType[CallType.MISSED.ordinal()] = 4;
    }
}
