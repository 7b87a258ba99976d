/*
 * Maps the trial-marking phases between integer ids 0 to 3 and display names. The two static
 * converters translate in either direction, and any value they do not recognise falls back to
 * START_TRIAL.
 */
package cn.com.nornerel.stmms.ms.core.domain.enums;

import java.util.Objects;

public enum TrialEnum {

    DEFAULT(0, "不是试评"), INIT(1, "初始化试评数据"), START_TRIAL(2, "开始试评"), START_FORMAL(3, "正式任务");

    private int id;
    private String name;

    TrialEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * Compares the trimmed text against the names of DEFAULT, INIT and START_FORMAL in that order.
     * Any other text, including START_TRIAL's own name, gives 2, and a null value throws at trim.
     */
    public static int convertToId(String value) {
        if (Objects.equals(value.trim(), DEFAULT.name)) {
            return DEFAULT.getId();
        } else if (Objects.equals(value.trim(), INIT.name)) {
            return INIT.getId();
        } else if (Objects.equals(value.trim(), START_FORMAL.name)) {
            return START_FORMAL.getId();
        } else {
            return START_TRIAL.getId();
        }
    }

    /**
     * Any id other than 0, 1 or 3, for example 7, returns the START_TRIAL name.
     */
    public static String convertToName(int id) {
        if (id == DEFAULT.getId()) {
            return DEFAULT.name;
        } else if (id == INIT.getId()) {
            return INIT.name;
        } else if (id == START_FORMAL.getId()) {
            return START_FORMAL.name;
        } else {
            return START_TRIAL.name;
        }
    }
}
