/*
 * Holds one import error as a row number and an error text. In the export test, an unreadable file
 * is reported on row 1, and a failure on the first data row under the header is reported on row 2.
 */
package cn.com.nornerel.stmms.ms.commons.utils.excel;

/**
 * @Description: excel导入错误信息
 **/
public class ExcelError {

    //行号
    private int row;

    //错误类型
    private String excelErrorType;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getExcelErrorType() {
        return excelErrorType;
    }

    public void setExcelErrorType(String excelErrorType) {
        this.excelErrorType = excelErrorType;
    }
}
