/*
 * Exposes endpoints that queue image rotation of a paper on a background pool and report the size
 * of the shared set of exam numbers. rotate claims the paper's exam number in that set and, only
 * if the claim succeeds, hands a RotateTask the paper, degree, set and injected beans. The
 * response returns before the task runs. What process reports depends on how RotateTask uses the
 * set.
 */
package cn.com.nornerel.stmms.ms.collect.api;

import cn.com.nornerel.stmms.ms.collect.util.RotateTask;
import cn.com.nornerel.stmms.ms.commons.config.AliYunOssConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageServerConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.utils.OssUtil;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/images")
public class ImageApi {

    @Autowired
    private PaperRepo paperRepo;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    ImageConfig imageConfig;

    @Autowired
    StudentRepo studentRepo;

    @Resource
    OssUtil ossUtil;

    @Resource
    AliYunOssConfig aliYunOssConfig;

    @Resource
    ImageServerConfig imageServerConfig;

    /**
     * Ten worker threads are shared by all rotate requests, and extra tasks wait in the pool's
     * queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Holds exam numbers and is shared with each RotateTask, so a second task for the same exam
     * number is not queued while its entry remains.
     */
    private Set<String> papers = ConcurrentHashMap.newKeySet();

    @RequestMapping(value = "{paperId}/rotate", method = RequestMethod.GET)
    public ResponseEntity rotate(@PathVariable Long paperId, @RequestParam int degree) {
        Paper paper = paperRepo.findOne(paperId);
        if (Objects.isNull(paper)) {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        // add returns false when the exam number is already present, so a repeat request still
        // gets 200 but queues nothing.
        if (papers.add(paper.getExamNumber())) {
            executor.submit(new RotateTask(paper, degree, paperRepo, systemConfig, papers,
                    imageConfig, studentRepo, ossUtil, aliYunOssConfig, imageServerConfig));
        }
        return new ResponseEntity(HttpStatus.OK);
    }

    @RequestMapping(value = "process", method = RequestMethod.GET)
    public ResponseEntity process() {
        return new ResponseEntity(papers.size(), HttpStatus.OK);
    }

}
