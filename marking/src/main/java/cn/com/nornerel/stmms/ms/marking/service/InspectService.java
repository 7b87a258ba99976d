/*
 * Saves an inspection task for a paper and inspection range. Once every task for that paper and
 * range has a score, it writes their rounded average, the range and the matching level code onto
 * the paper. getLevel maps a score to a level code for a work and is also public on its own.
 */
package cn.com.nornerel.stmms.ms.marking.service;

import cn.com.nornerel.stmms.ms.core.domain.InspectTask;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.repository.InspectTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InspectService {

    @Autowired
    private InspectTaskRepo inspectTaskRepo;
    @Autowired
    private PaperRepo paperRepo;
    @Autowired
    private LevelRepo levelRepo;

    @Transactional
    public void inspect(InspectTask inspectTask) {
        inspectTaskRepo.save(inspectTask);
        Paper paper = inspectTask.getPaper();
        List<InspectTask> inspectTasks = inspectTaskRepo.findByPaperIdAndInspectRangeId(paper.getId(), inspectTask.getInspectRangeId());
        int unScoreCount = 0;
        double sum = 0.0;
        for(InspectTask task : inspectTasks) {
            if (task.getScore() == null) {
                unScoreCount++;
            } else {
                sum += task.getScore();
            }
        }
        // The average is computed only when no task in the range lacks a score. Example: scores
        // 80, 85 and 88 sum to 253 and average 84.33, so 84.0 is stored. An empty list gives 0/0 =
        // NaN, which Math.round turns into 0.
        if (unScoreCount < 1) {
            double avg = sum / (double) inspectTasks.size();
            Paper p = paperRepo.getOne(paper.getId());
            p.setInspectRange(inspectTask.getInspectRangeId());
            p.setInspectScore((double) Math.round(avg));
            // The level is found from the score already rounded on the paper, not from the raw
            // average.
            p.setInspectLevel(getLevel(paper.getWorkId(), p.getInspectScore()));
            paperRepo.save(p);
        }
    }

    public String getLevel(Long workId, double score) {
        List<Level> levels = levelRepo.findByWorkId(workId);
        for(Level l : levels) {
            // Both bounds are inclusive and levels are checked in repository order. If two ranges
            // share a bound, the first level listed wins. A score outside every range gives null.
            if (l.getMaxScore() >= score && score >= l.getMinScore()) {
                return l.getCode();
            }
        }
        return null;
    }
}
