/*
 * Holds paging parameters that are bound from the request, for query specifications to extend.
 * getPageRequest turns them into a Spring Data PageRequest with zero-based pages.
 */
package cn.com.nornerel.stmms.ms.commons.utils.specification;

import org.springframework.data.domain.PageRequest;

/**
 * 分页查询参数，由请求参数绑定
 */
public abstract class PagingAndSortingSpecification implements QuerySpecification {

    //当前页，从0开始
    private Integer curPage = 0;

    private Integer pageSize = 10;

    public PageRequest getPageRequest() {
        // A null bound from the request falls back to page 0 or size 10. For example, a null
        // pageSize with curPage 2 gives PageRequest(2, 10). PageRequest rejects a negative page or
        // a size below 1 with IllegalArgumentException.
        return new PageRequest(curPage == null ? 0 : curPage, pageSize == null ? 10 : pageSize);
    }

    public Integer getCurPage() {
        return curPage;
    }

    public void setCurPage(Integer curPage) {
        this.curPage = curPage;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
