/*
 * Holds a page of results with total counts and a zero-based page number, set once in the
 * constructor.
 */
package cn.com.nornerel.stmms.ms.commons.web;

import java.util.List;

/**
 * 分页结果
 */
public class PageableDTO {

    private List<?> content;

    private long totalElements;

    private int totalPages;

    //当前页，从0开始
    private int pageNumber;

    /**
     * The argument order differs from PagingAndSortingDTO: content, totalElements, totalPages,
     * then pageNumber.
     */
    public PageableDTO(List<?> content, long totalElements, int totalPages, int pageNumber) {
        this.content = content;
        this.totalElements = totalElements;
        this.totalPages = totalPages;
        this.pageNumber = pageNumber;
    }

    public List<?> getContent() {
        return content;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
