/*
 * REST endpoints for inspection tasks: a filtered list, a per-inspector view grouped by area, and
 * recording an inspection score. The grouped view reads the work's active InspectRange and the
 * inspector's tasks in it. It groups them by the paper's area code, orders each group by paper
 * score from high to low, and orders the groups by size from largest to smallest. Scoring derives
 * the level from the work and score through InspectService, stamps the inspector's name and the
 * time, and passes the task to InspectService.inspect.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.core.domain.InspectRange;
import cn.com.nornerel.stmms.ms.core.domain.InspectTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.repository.InspectRangeRepo;
import cn.com.nornerel.stmms.ms.core.repository.InspectTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.service.InspectService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/inspect-task")
public class InspectTaskController {

    @Autowired
    private InspectRangeRepo inspectRangeRepo;
    @Autowired
    private MarkUserRepo markUserRepo;
    @Autowired
    private InspectTaskRepo inspectTaskRepo;
    @Autowired
    private InspectService inspectService;

    /**
     * rangeId is a required parameter, so its predicate is in practice always applied. markerId
     * and subject narrow the list only when given, and subject must be a Subject constant name.
     */
    @GetMapping
    public List<InspectTask> list(@RequestParam("rangeId") Long rangeId,
                                  @RequestParam(value = "markerId", required = false) Long markerId, @RequestParam(value = "subject", required = false) String subject) {
        return inspectTaskRepo.findAll((root, query, cb) -> {

            List<Predicate> predicates = new ArrayList<>();

            if (!StringUtils.isEmpty(rangeId)) {
                predicates.add(cb.equal(root.get("inspectRangeId"), rangeId));
            }

            if (!StringUtils.isEmpty(markerId)) {
                predicates.add(cb.equal(root.get("markerId"), markerId));
            }
            if (!StringUtils.isEmpty(subject)) {
                predicates.add(cb.equal(root.get("subject"), Subject.valueOf(subject)));
            }
            Predicate[] pre = new Predicate[predicates.size()];
            return query.where(predicates.toArray(pre)).getRestriction();
        });
    }

    /**
     * Each returned map has an "area" key holding the area code and a "tasks" key holding that
     * area's tasks.
     */
    @GetMapping("/sort")
    public List<Map<String, Object>> sort(@RequestParam("workId") Long workId,
                                          @RequestParam("markerId") Long markerId) {
        // 取当前项目下 生效的 检查范围
        InspectRange inspectRange = inspectRangeRepo.findByWorkIdAndActive(workId, true);
        // With no active range for the work, or no user with the given id, an empty list is
        // returned rather than an error.
        if (inspectRange == null) {
            return new ArrayList<>();
        }

        MarkUser inspector = markUserRepo.findOne(markerId);
        if (inspector == null) {
            return new ArrayList<>();
        }


        List<InspectTask> inspectTasks = inspectTaskRepo.findByMarkerIdAndInspectRangeId(inspector.getId(),
                inspectRange.getId());

        // 按地区代码分组
        Map<String, List<InspectTask>> group = inspectTasks.stream().collect(
                Collectors.groupingBy(task -> task.getPaper().getAreaCode()));

        List<Map<String, Object>> resultList = new LinkedList<>();

        group.forEach((k, v) -> {
            Map<String, Object> map = new HashMap<>();
            // Scores are compared by intValue, so within an area the highest score comes first,
            // and scores with the same integer part, such as 85.5 and 85, compare as equal.
            v.sort((t1, t2) -> t2.getPaper().getScore().intValue() - t1.getPaper().getScore().intValue());
            map.put("area", k);
            map.put("tasks", v);
            resultList.add(map);
        });

        // Areas are ordered by task count from most to least, so an area with 12 tasks comes
        // before one with 4. The order of areas with equal counts follows the HashMap iteration
        // order from groupingBy.
        resultList.sort((o1, o2) -> {
            List l1 = (List) (o1.get("tasks"));
            List l2 = (List) (o2.get("tasks"));
            return l2.size() - l1.size();
        });
        return resultList;
    }

    @PatchMapping("{domain}")
    public void inspect(@PathVariable("domain") InspectTask inspectTask, @RequestBody Integer score) {

        MarkUser inspector = markUserRepo.findOne(inspectTask.getMarkerId());

        // The score is set on the task together with the level that InspectService derives for
        // this work and score.
        String level = inspectService.getLevel(inspectTask.getWorkId(), score);
        inspectTask.setLevel(level);
        inspectTask.setScore(score);
        // The marker name is copied from the user record of the task's markerId, so the stored
        // name follows that user's current name.
        inspectTask.setMarkerName(inspector.getName());
        inspectTask.setUpdatedOn(new Date());

        inspectService.inspect(inspectTask);
    }
}
