/*
 * Returns the papers assigned to one inspection range, optionally limited to a subject. The paper
 * ids come from the inspection tasks of that range, and the papers themselves are loaded with a
 * JPA specification.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.repository.InspectTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/inspect-progress")
public class InspectProgressApi {

    @Autowired
    private InspectTaskRepo inspectTaskRepo;
    @Autowired
    private PaperRepo paperRepo;

    @GetMapping(value = "/papers")
    List<Paper> papers(@RequestParam("rangeId") Long rangeId, @RequestParam(value = "subject", required = false) String subject) {
        // The repository returns the ids as BigInteger, and they are matched directly against the
        // paper id in an IN predicate.
        List<BigInteger> paperIds = inspectTaskRepo.findPaperIdsByInspectRangeId(rangeId);
        return paperRepo.findAll((root, query, cb) -> {
            List<javax.persistence.criteria.Predicate> predicateList = new ArrayList<>();
            predicateList.add(root.get("id").in(paperIds));

            if (!StringUtils.isEmpty(subject)) {
                // Subject.valueOf expects the exact enum constant name and throws
                // IllegalArgumentException for any other non-empty string.
                predicateList.add(cb.equal(root.get("subject"), Subject.valueOf(subject)));
            }
            javax.persistence.criteria.Predicate[] predicates = new javax.persistence.criteria.Predicate[predicateList.size()];
            // The predicates are set as the query's WHERE clause and that combined restriction is
            // returned as the specification's result.
            return query.where(predicateList.toArray(predicates)).getRestriction();
        });
    }
}
