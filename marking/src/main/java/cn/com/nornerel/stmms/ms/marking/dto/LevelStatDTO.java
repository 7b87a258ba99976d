/*
 * Serializable row of statistics for one score value or choice option: how many papers it covers,
 * how many were rejected, arbitrated or counted under the two shift kinds, its percentage, and the
 * g-prefixed share and count plus the int markers pt, gpt and kdpt. Accessors only read or write
 * fields, so all totals and percentages are computed by whoever fills it.
 */
package cn.com.nornerel.stmms.ms.marking.dto;

import java.io.Serializable;

public class LevelStatDTO implements Serializable {

    /**
     * Changing this value stops earlier serialized rows from deserializing.
     */
    private static final long serialVersionUID = 3168673814275283746L;

    /**
     * 分值/选择题选项
     */
    private Object id;

    /**
     * 试卷数
     */
    private Integer count;

    /**
     * 异常试卷数
     */
    private Integer rejected;

    /**
     * 仲裁数 j 仲裁卷数-三评
     */
    private Integer arbitrated;

    /**
     * 分段试卷数
     */
    private Integer shift;

    /**
     * 分数分段试卷数
     */
    private Integer shiftScore;

    /**
     * 百分比
     */
    private Double percent;

    /**
     * (个人/合并)待评库标记
     */
    private int pt = 0;

    /**
     * (个人/合并)待评库标记
     */
    private int gpt;

    /**
     * 占比
     */
    private Double gpercent;

    /**
     * 卷数
     */
    private Integer gcount;

    /**
     * 是否可见
     */
    private int kdpt = 0;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getKdpt() {
        return kdpt;
    }

    public void setKdpt(int kdpt) {
        this.kdpt = kdpt;
    }

    /**
     * Returns an Object, so a numeric score and an option label can share this field; callers must
     * check the type before casting.
     */
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    /**
     * Boxed counts such as this one return null until set, while the int fields pt, gpt and kdpt
     * read 0.
     */
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Double getPercent() {
        return percent;
    }

    public void setPercent(Double percent) {
        this.percent = percent;
    }

    public Integer getRejected() {
        return rejected;
    }

    public void setRejected(Integer rejected) {
        this.rejected = rejected;
    }

    public Integer getArbitrated() {
        return arbitrated;
    }

    public void setArbitrated(Integer arbitrated) {
        this.arbitrated = arbitrated;
    }

    /**
     * The explicit 0 on pt and kdpt matches the int default, so gpt, left without one, also starts
     * at 0.
     */
    public int getPt() {
        return pt;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    public int getGpt() {
        return gpt;
    }

    public void setGpt(int gpt) {
        this.gpt = gpt;
    }

    public Double getGpercent() {
        return gpercent;
    }

    public void setGpercent(Double gpercent) {
        this.gpercent = gpercent;
    }

    public Integer getGcount() {
        return gcount;
    }

    public void setGcount(Integer gcount) {
        this.gcount = gcount;
    }

    public Integer getShift() {
        return shift;
    }

    public void setShift(Integer shift) {
        this.shift = shift;
    }

    public Integer getShiftScore() {
        return shiftScore;
    }

    public void setShiftScore(Integer shiftScore) {
        this.shiftScore = shiftScore;
    }
}
