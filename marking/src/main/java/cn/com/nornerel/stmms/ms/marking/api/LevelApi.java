/*
 * Returns every Level defined for the given work, exactly as the repository finds them by work id.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/level")
public class LevelApi {

    @Autowired
    private LevelRepo levelRepo;

    @GetMapping
    public List<Level> list(@RequestParam("workId") Long workId) {
        return levelRepo.findByWorkId(workId);
    }
}
