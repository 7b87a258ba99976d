/*
 * Drives the work-administration HTTP API end to end through MockMvc as an admin session, checking
 * responses with JSON paths or by parsing bodies with fastjson. Each test creates its own work and
 * suffixes the name with the current time, so repeated runs do not collide with the unique-name
 * rule. The first test checks what a new work comes with and how parameter updates are stored. The
 * second checks that only one work per organization stays active, that names are unique and that
 * an empty work can be deleted. The third imports students, collects one paper, then checks the
 * overview and the locks that collected data puts on parameters and deletion.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.core.repository.ParamSettingRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

public class WorkJobTest extends JobTest {

    /**
     * Lets the first test remove a work's saved parameter row directly, without the API, so it can
     * act like a work that has no stored settings.
     */
    @Autowired
    private ParamSettingRepo paramSettingRepo;

    /**
     * Only imageEncrypt varies: packageScan is fixed at 1 and nameRule and paperStage at 0.
     * Callers add the session, e.g. collectParams(7, 1).session(admin) posts workId=7 with
     * imageEncrypt=1.
     */
    private MockHttpServletRequestBuilder collectParams(long workId, int imageEncrypt) {
        return post("/api/param/collect").param("workId", "" + workId).param("packageScan", "1")
                .param("imageEncrypt", "" + imageEncrypt).param("nameRule", "0").param("paperStage", "0");
    }

    @Test
    public void aWorkIsCreatedWithSubjectsParametersLevelsAndBuiltInAccounts() throws Exception {
        MockHttpSession admin = admin();
        long workId = createWork(admin, "工作-" + System.currentTimeMillis());
        // A new work is active, belongs to organization 1 and has the SC, SM and SX subjects but
        // not CUSTOM.
        mvc.perform(get("/api/admin/works/" + workId).session(admin)).andExpect(jsonPath("$.active").value(true))
                .andExpect(jsonPath("$.organizationId").value(1)).andExpect(jsonPath("$.modifyOtherVal").value(true))
                .andExpect(jsonPath("$.subjects[*].subject", hasItems("SC", "SM", "SX")))
                .andExpect(jsonPath("$.subjects[*].subject", not(hasItems("CUSTOM"))));
        // Eleven levels, ordered so that index 0 has a maximum of 100 and index 10 has a minimum
        // of 0.
        mvc.perform(get("/api/admin/works/" + workId + "/levels").session(admin))
                .andExpect(jsonPath("$[*].code", hasItems("A", "F", "K"))).andExpect(jsonPath("$.length()").value(11))
                .andExpect(jsonPath("$[0].maxScore").value(100)).andExpect(jsonPath("$[10].minScore").value(0));
        // The level endpoint that takes workId as a query parameter must report the same eleven
        // levels.
        mvc.perform(get("/api/level").session(admin).param("workId", "" + workId))
                .andExpect(jsonPath("$.length()").value(11));
        mvc.perform(get("/api/marksubjects/" + workId + "/subjects").session(admin))
                .andExpect(jsonPath("$.length()").value(3));
        mvc.perform(get("/api/marksubjects/getAllSubjectStage/" + workId).session(admin))
                .andExpect(jsonPath("$.length()").value(3));
        // A subject is addressed as workId-code, e.g. 42-SM, and starts in the INIT stage.
        mvc.perform(get("/api/marksubjects/" + workId + "-SM").session(admin))
                .andExpect(jsonPath("$.name").value("素描")).andExpect(jsonPath("$.stage").value("INIT"));
        // No questions exist before collection; the third test expects one after a paper is
        // collected.
        mvc.perform(get("/api/questions").session(admin).param("workId", "" + workId).param("subject", "SC"))
                .andExpect(jsonPath("$.length()").value(0));
        // 内置账号: 本工作10个禁用的扫描账号, 机构的纪检员与质检员
        JSONObject scans = parse(mvc.perform(get("/api/admin/users/collect").session(admin).header(ORG, "1")
                .param("workId", "" + workId).param("size", "20")).andReturn().getResponse().getContentAsString());
        // A page size of 20 is above the expected 10, so every scan account comes back on one page
        // and totalElements counts them all.
        assertEquals(10, scans.getIntValue("totalElements"));
        scans.getJSONArray("content").stream().map(o -> (JSONObject) o).forEach(u -> {
            assertTrue(u.getString("loginName"), u.getString("loginName").startsWith("stmms-" + workId + "-scan"));
            // Scan accounts start disabled but already have a password of at least six characters.
            assertTrue(!u.getBooleanValue("enabled") && u.getString("password").length() >= 6);
        });
        mvc.perform(get("/api/admin/users/inspection").session(admin).header(ORG, "1"))
                .andExpect(jsonPath("$[*].loginName", hasItems("stmms-inspection", "stmms-qc")));
        // 参数: 默认值, 然后改分档与分数参数
        mvc.perform(get("/api/param/getParam").session(admin).param("workId", "" + workId))
                .andExpect(jsonPath("$.deviation").value(3)).andExpect(jsonPath("$.roundUp").value(1));
        // Level parameters go as form fields; deviation changes from the default 3 to 2 and is
        // read back afterwards.
        mvc.perform(post("/api/param/level").session(admin).param("workId", "" + workId).param("deviation", "2")
                .param("autoCallback", "1").param("majority", "0").param("cumulativeError", "4")
                .param("levelShowAllPaper", "1")).andExpect(status().isOk());
        // Score parameters go as a JSON body instead, turning roundUp from its default 1 to 0.
        mvc.perform(post("/api/param/score").session(admin).contentType(JSON_TYPE)
                .content("{\"workId\":" + workId + ",\"roundUp\":0,\"changeStage\":1,\"scoreShowAllPaper\":1}"))
                .andExpect(status().isOk());
        mvc.perform(collectParams(workId, 1).session(admin)).andExpect(status().isOk());
        mvc.perform(get("/api/param/getParam").session(admin).param("workId", "" + workId))
                .andExpect(jsonPath("$.deviation").value(2)).andExpect(jsonPath("$.cumulativeError").value(4))
                .andExpect(jsonPath("$.roundUp").value(0)).andExpect(jsonPath("$.imageEncrypt").value(1));
        // 没存参数的工作: 第一次改参数时新存的参数归该工作
        paramSettingRepo.delete(paramSettingRepo.findByWorkId(workId));
        // With the row deleted, this first change must create a new parameter row tied to this
        // work, which is why getParam then reports imageEncrypt 0.
        mvc.perform(collectParams(workId, 0).session(admin)).andExpect(status().isOk());
        mvc.perform(get("/api/param/getParam").session(admin).param("workId", "" + workId))
                .andExpect(jsonPath("$.imageEncrypt").value(0));
        // The new name includes the work id so it stays unique across runs; the list for
        // organization 1 must show it.
        mvc.perform(put("/api/admin/works/" + workId).session(admin).contentType(JSON_TYPE).content("{\"id\":"
                + workId + ",\"name\":\"改名-" + workId + "\",\"active\":true,\"organizationId\":1}"))
                .andExpect(status().isOk());
        mvc.perform(get("/api/admin/works").session(admin).header(ORG, "1"))
                .andExpect(jsonPath("$[*].name", hasItems("改名-" + workId)));
    }

    @Test
    public void oneActiveWorkPerOrganizationUniqueNamesAndEmptyWorksDelete() throws Exception {
        MockHttpSession admin = admin();
        String name = "唯一-" + System.currentTimeMillis();
        // Two works with different names in the same organization.
        long first = newWork(admin, name);
        long second = newWork(admin, name + "-2");
        // Posting the first name again must be refused; refused yields the error message text,
        // compared here with the duplicate-name message.
        assertEquals("工作任务名称不能重复", refused(post("/api/admin/works").session(admin).header(ORG, "1")
                .contentType(JSON_TYPE).content("{\"name\":\"" + name + "\"}")));
        // Activating first and then second must leave only second active.
        mvc.perform(patch("/api/admin/works/" + first).session(admin)).andExpect(status().isOk());
        mvc.perform(patch("/api/admin/works/" + second).session(admin)).andExpect(status().isOk());
        // Collects the ids of every active work in organization 1 and expects exactly [second], so
        // the earlier activation of first was undone.
        assertEquals("[" + second + "]", JSON.parseArray(mvc.perform(get("/api/admin/works").session(admin).header(ORG,
                "1")).andReturn().getResponse().getContentAsString()).stream().map(o -> (JSONObject) o)
                .filter(w -> w.getBooleanValue("active")).map(w -> w.getLong("id")).collect(Collectors.toList()).toString());
        // The first work holds no data, so deleting it succeeds and its name drops out of the
        // list.
        mvc.perform(delete("/api/admin/works/" + first).session(admin)).andExpect(status().isOk());
        mvc.perform(get("/api/admin/works").session(admin).header(ORG, "1"))
                .andExpect(jsonPath("$[*].name", not(hasItems(name))));
    }

    @Test
    public void collectedPapersShowInTheOverviewAndLockParametersAndDeletion() throws Exception {
        MockHttpSession admin = admin();
        long workId = createWork(admin, "作业-" + System.currentTimeMillis());
        // Keeps the first exam number because only that student gets a paper collected.
        String first = examNumber();
        importStudents(admin, workId, new String[]{first, "张一", "北京考区", "11", "第1考场", "北京", "一中"},
                new String[]{examNumber(), "张二", "北京考区", "11", "第1考场", "北京", "一中"});
        // Collecting an SC paper for the first student must return a positive result.
        assertTrue(collect(workId, Subject.SC, first, null) > 0);
        // Two students and one SC paper: SC shows 1 uploaded and 1 left, SM shows 0. Filter
        // expressions return arrays, hence hasItems.
        mvc.perform(get("/api/admin/works/" + workId + "/overview").session(admin))
                .andExpect(jsonPath("$.stuTotalCount").value(2)).andExpect(jsonPath("$.paperCount").value(1))
                .andExpect(jsonPath("$.questionCount").value(1))
                .andExpect(jsonPath("$.subjectOverviews[?(@.subject == 'SC')].uploadedCount").value(hasItems(1)))
                .andExpect(jsonPath("$.subjectOverviews[?(@.subject == 'SC')].leftCount").value(hasItems(1)))
                .andExpect(jsonPath("$.subjectOverviews[?(@.subject == 'SM')].uploadedCount").value(hasItems(0)));
        mvc.perform(get("/api/questions").session(admin).param("workId", "" + workId).param("subject", "SC"))
                .andExpect(jsonPath("$.length()").value(1));
        // Once data is collected, setting imageEncrypt to 1 is refused with the locked-parameters
        // message.
        assertEquals("该评卷工作已有采集数据，不能修改图片是否加密、图片命名规则、试卷档位参数",
                refused(collectParams(workId, 1).session(admin)));
        // The same request with imageEncrypt 0 is expected to succeed despite the collected data.
        mvc.perform(collectParams(workId, 0).session(admin)).andExpect(status().isOk());
        // The collected paper also blocks deleting the work.
        assertEquals("该评卷工作已有数据，不能删除", refused(delete("/api/admin/works/" + workId).session(admin)));
    }
}
