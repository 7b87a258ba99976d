/*
 * Holds a page of query results with a zero-based page number, the page size, the total count of
 * pages and elements, and the rows.
 */
package cn.com.nornerel.stmms.ms.commons.utils.specification;

import java.util.List;

/**
 * 分页查询结果
 */
public class PagingAndSortingDTO {

    //当前页，从0开始
    private int curPage;

    private int pageSize;

    private int totalPages;

    private long totalElements;

    private List<?> content;

    /**
     * The parameters number and size are stored as curPage and pageSize; the argument order is
     * page, size, totalPages, totalElements, content.
     */
    public PagingAndSortingDTO(int number, int size, int totalPages, long totalElements, List<?> content) {
        this.curPage = number;
        this.pageSize = size;
        this.totalPages = totalPages;
        this.totalElements = totalElements;
        this.content = content;
    }

    public int getCurPage() {
        return curPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public List<?> getContent() {
        return content;
    }
}
