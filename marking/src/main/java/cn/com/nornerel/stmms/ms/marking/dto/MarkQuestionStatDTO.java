/*
 * Serializable statistics row per marking task or question: id, marker login and name, task name,
 * remaining and total counts, rejection and shift counts and the subject code. Every field is an
 * Object, so values of any type pass straight through and readers must cast them.
 */
package cn.com.nornerel.stmms.ms.marking.dto;

import java.io.Serializable;

public class MarkQuestionStatDTO implements Serializable {

    /**
     * Changing this value stops older serialized rows from deserializing.
     */
    private static final long serialVersionUID = 1607982936551079429L;
    //任务圈id
    private Object id;
    private Object loginName;
    //标记人员名称
    private Object markerName;
    //名称
    private Object name;
    //剩余卷数
    private Object leftCount;
    //总数
    private Object totalCount;
    private Object rejectedCount;// 驳回数量
    private Object shiftCount;//转评数量
    private Object shiftScoreCount;//请求复核数量
    /**
    * 科目code
    * */
    private Object areaCode;

    /**
     * Returns whatever was set, possibly null; no type is enforced.
     */
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getLoginName() {
        return loginName;
    }

    public void setLoginName(Object loginName) {
        this.loginName = loginName;
    }

    public Object getMarkerName() {
        return markerName;
    }

    public void setMarkerName(Object markerName) {
        this.markerName = markerName;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    /**
     * leftCount and totalCount are Objects, not numbers, so arithmetic on them needs a cast and a
     * null check first.
     */
    public Object getLeftCount() {
        return leftCount;
    }

    public void setLeftCount(Object leftCount) {
        this.leftCount = leftCount;
    }

    public Object getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Object totalCount) {
        this.totalCount = totalCount;
    }

    public Object getRejectedCount() {
        return rejectedCount;
    }

    public void setRejectedCount(Object rejectedCount) {
        this.rejectedCount = rejectedCount;
    }

    public Object getShiftCount() {
        return shiftCount;
    }

    public void setShiftCount(Object shiftCount) {
        this.shiftCount = shiftCount;
    }

    public Object getShiftScoreCount() {
        return shiftScoreCount;
    }

    public void setShiftScoreCount(Object shiftScoreCount) {
        this.shiftScoreCount = shiftScoreCount;
    }

    public Object getAreaCode() {
        return areaCode;
    }

    /**
     * Accepts any object, for example a String code or null, with no check.
     */
    public void setAreaCode(Object areaCode) {
        this.areaCode = areaCode;
    }
}
