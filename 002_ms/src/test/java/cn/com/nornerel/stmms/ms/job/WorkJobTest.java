package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

public class WorkJobTest extends JobTest {

    @Test
    public void candidatesImportedAndScansCollectedBecomePapers() throws Exception {
        MockHttpSession admin = admin();
        long workId = createWork(admin, "作业-" + System.currentTimeMillis());
        String first = examNumber();
        importStudents(admin, workId, new String[]{first, "张一", "北京考区", "11", "第1考场", "北京", "一中"},
                new String[]{examNumber(), "张二", "北京考区", "11", "第1考场", "北京", "一中"});
        long paperId = collect(workId, Subject.SC, first, null);
        assertTrue(paperId > 0);
        mvc.perform(get("/api/admin/works/" + workId + "/overview").session(admin)).andExpect(status().isOk())
                .andDo(r -> assertTrue(r.getResponse().getContentAsString(), r.getResponse().getContentAsString().contains("uploadedCount")));
        mvc.perform(get("/api/admin/works/" + workId + "/levels").session(admin)).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(11));
    }
}
