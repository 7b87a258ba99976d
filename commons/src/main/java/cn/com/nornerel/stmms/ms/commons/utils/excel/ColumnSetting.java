/*
 * Holds one export column: its header text, the field name read by reflection, its width and its
 * sort index. Sorting a list of settings orders columns by index alone.
 */
package cn.com.nornerel.stmms.ms.commons.utils.excel;

/**
 * @Description: excel列配置，按 index 排序
 **/
public class ColumnSetting implements Comparable<ColumnSetting> {

    private String header;

    private String fieldName;

    /**
     * A width in characters: ExportUtils multiplies it by 256 for POI, and a width of 0 or less
     * keeps the default column width.
     */
    private int width;

    private int index;

    public ColumnSetting(String header, String fieldName, int width, int index) {
        this.header = header;
        this.fieldName = fieldName;
        this.width = width;
        this.index = index;
    }

    public String getHeader() {
        return header;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getWidth() {
        return width;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(ColumnSetting o) {
        // Settings with equal index compare as 0, so a stable sort keeps them in their input
        // order.
        return Integer.compare(index, o.index);
    }
}
