/*
 * Per-row callback that returns an error for the row, or null if it is valid.
 */
package cn.com.nornerel.stmms.ms.commons.utils.excel;

public interface ExcelReaderHandle {
    ExcelError handle(Object dto) throws Exception;
}
