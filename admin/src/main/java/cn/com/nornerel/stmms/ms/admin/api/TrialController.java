/*
 * Exposes three GET endpoints under api/trial that each pass a required workId and Subject
 * unchanged to TrialService, to start a trial, finish it, or check mission status. The controller
 * keeps no state and adds no logic of its own.
 */
package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.admin.service.TrialService;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/trial")
public class TrialController {

    @Autowired
    TrialService trialService;

    /**
     * 开始试评
     * @param workId
     * @param subject
     */
    @RequestMapping(value = "startTrial", method = RequestMethod.GET)
    public void startTrial(@RequestParam Long workId, @RequestParam Subject subject) throws Exception{
        // Any exception from the service propagates, and the void return gives an empty response
        // body.
        trialService.startTrial(workId,subject);
    }

    /**
     * 结束试评
     * @param workId
     * @param subject
     * @return
     */
    @RequestMapping(value = "finishTrial", method = RequestMethod.GET)
    public boolean finishTrial(@RequestParam Long workId, @RequestParam Subject subject) throws Exception{
        // A failure here throws before the return, so callers never receive false.
        trialService.finishTrial(workId,subject);
        return true;
    }
    /**
     * 检查任务状态
     * @param workId
     * @param subject
     */
    @RequestMapping(value = "checkMissionStatus", method = RequestMethod.GET)
    public void checkMissionStatus(@RequestParam Long workId, @RequestParam Subject subject) throws Exception{
        // The response carries no status value, so the caller learns only success or a thrown
        // exception.
        trialService.checkMissionStatus(workId,subject);
    }


}
