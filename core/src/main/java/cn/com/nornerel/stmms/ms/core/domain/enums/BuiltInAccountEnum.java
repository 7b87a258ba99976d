/*
 * Defines the fixed built-in account kinds, each with a code and a display name. Callers can look
 * a kind up by its code or get every kind as a list of plain maps.
 */
package cn.com.nornerel.stmms.ms.core.domain.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum BuiltInAccountEnum {

    INSPECTION("INSPECTION", "纪检员"), QC("QC", "质检员"), SCAN("SCAN", "采集员");

    private String code;
    private String name;

    private BuiltInAccountEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Scans all constants in declaration order and compares codes with equals on the constant's
     * side. An unknown or null code returns null instead of throwing.
     */
    public static BuiltInAccountEnum findById(String code) {
        for (BuiltInAccountEnum s : BuiltInAccountEnum.values())
            if (s.code.equals(code)) {
                return s;
            }
        return null;
    }

    public static List<Map> listAccounts() {
        List<Map> list = new ArrayList<>();
        for (BuiltInAccountEnum account : BuiltInAccountEnum.values()) {
            Map map = new HashMap<>();
            map.put("code", account.code);
            map.put("name", account.name);
            // The lookup by the entry's own code always finds this same constant, so type is
            // simply the constant name, for example QC.
            map.put("type", BuiltInAccountEnum.findById(account.code).toString());
            list.add(map);
        }
        return list;
    }
}
