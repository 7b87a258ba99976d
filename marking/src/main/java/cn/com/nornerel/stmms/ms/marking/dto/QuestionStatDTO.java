/*
 * Serializable holder for six values about a question: id, name, left and total counts, and an
 * area code and name. Every field is typed Object, so whatever value is supplied, for example a
 * raw query column, is stored unconverted. Callers must cast on read.
 */
package cn.com.nornerel.stmms.ms.marking.dto;

import java.io.Serializable;

public class QuestionStatDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No setter checks its input, so null or any type is kept as given.
     */
    private Object id;
    private Object name;
    private Object leftCount;
    private Object totalCount;
    private Object areaCode;
    private Object areaName;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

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

    public Object getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(Object areaCode) {
        this.areaCode = areaCode;
    }

    public Object getAreaName() {
        return areaName;
    }

    public void setAreaName(Object areaName) {
        this.areaName = areaName;
    }
}
