/*
 * Fixes a cell's name and its row and column span at construction and never changes them; only the
 * name and first column can be read back.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

/**
 * Excel表头（或数据）单元格：名称及所占区域
 */
public class HeaderNode {

	private String name;

	private int firstRow;

	private int lastRow;

	private int firstCol;

	private int lastCol;

	public HeaderNode(String name, int firstRow, int lastRow, int firstCol, int lastCol) {
		this.name = name;
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		this.firstCol = firstCol;
		this.lastCol = lastCol;
	}

	public String getName() {
		return name;
	}

	public int getFirstCol() {
		return firstCol;
	}
}
