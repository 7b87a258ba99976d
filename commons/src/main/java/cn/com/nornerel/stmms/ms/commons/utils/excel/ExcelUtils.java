/*
 * Base for Excel readers and writers. At construction it derives, once, the sorted list of column
 * settings from the data class's ExcelProperty-annotated fields, filtered by read or write
 * direction. It exposes the class and that list to subclasses such as ExcelReader.
 */
package cn.com.nornerel.stmms.ms.commons.utils.excel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * @Description: excel工具类
 */
public abstract class  ExcelUtils {

    private Class dataClass;

    private List<ColumnSetting> columnSettings;

    public ExcelUtils(Class<?> dataClass, boolean isRead) {
        this.dataClass = dataClass;
        this.columnSettings = getColumnSettings(dataClass, isRead);
    }

    public Class getDataClass() {
        return dataClass;
    }

    public void setDataClass(Class dataClass) {
        this.dataClass = dataClass;
    }

    public List<ColumnSetting> getColumnSettings() {
        return columnSettings;
    }

    /**
     * Replacing the list after construction bypasses both the annotation scan and the sort.
     */
    public void setColumnSettings(List<ColumnSetting> columnSettings) {
        this.columnSettings = columnSettings;
    }

    /**
     * Only fields declared directly on the class are scanned, not inherited ones. Reading keeps
     * fields of type 0 and 2, and writing keeps type 1 and 2; a field with any other type value is
     * dropped in both modes. The order comes from ColumnSetting's own comparison.
     */
    protected List<ColumnSetting> getColumnSettings(Class<?> dataClass, boolean isRead) {
        List<ColumnSetting> columnSettings = new ArrayList<>();
        Field[] fileds = dataClass.getDeclaredFields();
        for (Field field : fileds) {
            ExcelProperty exportProperty = field.getAnnotation(ExcelProperty.class);
            if (exportProperty != null) {
                if (isRead) {
                    if (exportProperty.type() == 0 || exportProperty.type() == 2) {
                        ColumnSetting columnSetting = new ColumnSetting(exportProperty.name(), field.getName(), exportProperty.width(), exportProperty.index());
                        columnSettings.add(columnSetting);
                    }
                } else {
                    if (exportProperty.type() == 1 || exportProperty.type() == 2) {
                        ColumnSetting columnSetting = new ColumnSetting(exportProperty.name(), field.getName(), exportProperty.width(), exportProperty.index());
                        columnSettings.add(columnSetting);
                    }
                }
            }
        }

        Collections.sort(columnSettings);
        return columnSettings;
    }
}
