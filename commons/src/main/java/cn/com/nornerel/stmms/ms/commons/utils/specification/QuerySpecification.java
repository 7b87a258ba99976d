/*
 * Supplies a Spring Data JPA query specification together with its paging request, for paged
 * repository queries.
 */
package cn.com.nornerel.stmms.ms.commons.utils.specification;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;

public interface QuerySpecification {

    Specification<?> getSpecification();

    PageRequest getPageRequest();
}
