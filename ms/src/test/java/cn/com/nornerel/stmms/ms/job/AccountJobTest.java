/*
 * Tests the account administration endpoints through MockMvc for markers, mark leaders,
 * collectors, inspection users and inspectors. Each test logs in as admin and creates a fresh
 * work. It then creates accounts with POST and checks them through list, detail and Excel export
 * endpoints, before updating and deleting them. The `admin` session field is shared state: every
 * test assigns it first, because postUser, body, list and excel all send it. JSON responses are
 * read with fastjson and the downloaded workbooks with POI.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.hamcrest.Matchers.contains;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;

public class AccountJobTest extends JobTest {

    /**
     * Admin session read by every request helper, so each test must assign it before calling any
     * of them.
     */
    private MockHttpSession admin;

    /**
     * Posts as admin with organization header "1" and fails on any status other than 200. The body
     * is returned unchanged.
     */
    private String postUser(String path, String body) throws Exception {
        mvc.perform(post(path).session(admin).header(ORG, "1").contentType(JSON_TYPE).content(body))
                .andExpect(status().isOk());
        return body;
    }

    /**
     * Parses the response of body() as a JSON array, so it suits only endpoints that answer with a
     * bare list.
     */
    private JSONArray list(String path, String... params) throws Exception {
        return JSON.parseArray(body(path, params));
    }

    /**
     * Params are name/value pairs, so ("workId", "7", "subject", "SC") adds two query parameters.
     * An odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    private String body(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder get = get(path).session(admin).header(ORG, "1");
        for (int i = 0; i < params.length; i += 2) {
            get.param(params[i], params[i + 1]);
        }
        return mvc.perform(get).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /** 下载的 Excel 每行拼成 "格|格|..." */
    private List<String> excel(String path, long workId) throws Exception {
        // Unlike body(), this request sends only workId and no organization header.
        byte[] bytes = mvc.perform(get(path).session(admin).param("workId", "" + workId)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            // Reads only the first sheet, one list entry per row that exists in it.
            for (Row row : wb.getSheetAt(0)) {
                StringBuilder sb = new StringBuilder();
                // The separator is added only once the builder is non-empty, so the cells ("a",
                // "", "b") give "a||b". getStringCellValue throws on numeric cells, so every
                // exported cell must be text.
                row.forEach(c -> sb.append(sb.length() == 0 ? "" : "|").append(c.getStringCellValue()));
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /**
     * Returns the first user with that loginName, or null. Callers dereference the result at once,
     * so a missing user shows up as a NullPointerException rather than as an assertion failure.
     */
    private static JSONObject find(JSONArray users, String loginName) {
        return users.stream().map(o -> (JSONObject) o).filter(u -> loginName.equals(u.getString("loginName")))
                .findFirst().orElse(null);
    }

    @Test
    public void markersAndLeadersAreCreatedListedExportedUpdatedAndDeleted() throws Exception {
        admin = admin();
        // The timestamp keeps the work name unique from one run to the next.
        long workId = newWork(admin, "账号-" + System.currentTimeMillis());
        String marker = "m" + examNumber(), leader = "l" + examNumber();
        postUser("/api/admin/users", "{\"loginName\":\"" + marker + "\",\"name\":\"评卷员甲\",\"password\":\"pw1234\","
                + "\"workId\":" + workId + ",\"subject\":\"SC\",\"role\":\"MARKER\",\"markRight\":\"ALLOW_ALL\","
                + "\"weight\":1,\"oneClickLevel\":true}");
        // The leader is created without a password so the test can check the generated one.
        postUser("/api/admin/users", "{\"loginName\":\"" + leader + "\",\"name\":\"组长乙\",\"workId\":" + workId
                + ",\"subject\":\"SC\",\"role\":\"MARK_LEADER\",\"oneClickLevel\":true,\"standardVolume\":true}");
        JSONArray users = list("/api/admin/users", "workId", "" + workId, "subject", "SC");
        // The work and subject filter must return exactly the two accounts created above.
        assertEquals(2, users.size());
        assertEquals(false, find(users, marker).getBooleanValue("oneClickLevel")); // 非组长不得一键定档
        // The expected organization id matches the ORG header value sent at creation.
        assertEquals(1L, (long) find(users, marker).getLong("organizationId"));
        // A leader posted without a password gets a six-character one from the server.
        assertEquals(6, find(users, leader).getString("password").length());
        // The role filter narrows the list to the leader. The subject filter SM matches neither
        // account.
        assertEquals(1, list("/api/admin/users", "workId", "" + workId, "subject", "SC", "role", "MARK_LEADER").size());
        assertEquals(0, list("/api/admin/users", "workId", "" + workId, "subject", "SM").size());
        long markerId = find(users, marker).getLongValue("id");
        // contains() requires the marker as the sole element, so the leader is absent from
        // /api/markers.
        mvc.perform(get("/api/markers").session(admin).param("workId", "" + workId).param("subject", "SC"))
                .andExpect(jsonPath("$[*].loginName", contains(marker)));
        // markSubjectId is work id, "-", subject; work 42 gives "42-SC". A new marker starts at
        // stage INIT.
        mvc.perform(get("/api/markers/" + markerId).session(admin)).andExpect(jsonPath("$.markStage").value("INIT"))
                .andExpect(jsonPath("$.markSubjectId").value(workId + "-SC"));
        mvc.perform(get("/api/marksubjects/" + workId + "-SC/markers").session(admin))
                .andExpect(jsonPath("$[*].loginName", contains(marker)));
        // This displayCount of 30 is checked after the PUT below, which shows the PUT leaves it
        // unchanged.
        mvc.perform(post("/api/markers/updateDisplayCount").session(admin).param("markerId", "" + markerId)
                .param("displayCount", "30")).andExpect(status().isOk());
        // Excel: 全部账号(含10个内置扫描账号), 评卷员, 科组长
        List<String> all = excel("/api/export/users", workId);
        // 13 rows are one header, the 10 built-in accounts, the marker and the leader.
        assertEquals(13, all.size());
        assertEquals("登录名|姓名|密码|科目|角色|权限", all.get(0));
        // Subject and role are exported as display names, ALLOW_ALL as "允许分档打分", and the password
        // as it was entered.
        assertEquals(true, all.contains(marker + "|评卷员甲|pw1234|色彩|评卷员|" + "允许分档打分"));
        // The leader's password is generated, so only the fixed prefix and suffix are matched.
        // Several rights are joined with ";".
        assertEquals(true, all.stream().anyMatch(r -> r.startsWith(leader + "|组长乙|") && r.endsWith("|科组长|一键定档;设立标准卷")));
        // These two exports show the raw subject code and markRight, and the group cell holds the
        // text "null". The leader row has an empty rights cell, hence the "||".
        assertEquals("[姓名|科目|评卷权限|分组, 评卷员甲|SC|ALLOW_ALL|null]", excel("/export/markers", workId).toString());
        assertEquals("[姓名|科目|评卷权限|分组, 组长乙|SC||null]", excel("/export/markleaders", workId).toString());
        // 修改与删除
        assertEquals("评卷员权重必须大于1", refused(put("/api/admin/users/" + markerId).session(admin).contentType(JSON_TYPE)
                .content("{\"workId\":" + workId + ",\"subject\":\"SC\",\"weight\":0.5}")));
        // The update omits loginName and password. The test checks only that name, weight and
        // markRight change.
        mvc.perform(put("/api/admin/users/" + markerId).session(admin).contentType(JSON_TYPE).content("{\"workId\":"
                + workId + ",\"subject\":\"SC\",\"name\":\"评卷员丙\",\"weight\":2,\"markRight\":\"ALLOW_SCORING\"}"))
                .andExpect(status().isOk());
        JSONObject updated = find(list("/api/admin/users", "workId", "" + workId, "subject", "SC"), marker);
        // getDouble prints the weight 2 as "2.0". The trailing 30 shows that displayCount survived
        // the update.
        assertEquals("评卷员丙|2.0|ALLOW_SCORING|30", updated.getString("name") + "|" + updated.getDouble("weight") + "|"
                + updated.getString("markRight") + "|" + updated.getIntValue("displayCount"));
        mvc.perform(delete("/api/admin/users/" + markerId).session(admin)).andExpect(status().isOk());
        // Only the leader remains after the marker is deleted.
        assertEquals(1, list("/api/admin/users", "workId", "" + workId, "subject", "SC").size());
    }

    @Test
    public void accountCreationRefusesTakenLoginNamesAndUnknownSubjects() throws Exception {
        admin = admin();
        long workId = newWork(admin, "重名-" + System.currentTimeMillis());
        // The login name follows the pattern of the built-in scan accounts of this work, so it is
        // already taken.
        String user = "{\"loginName\":\"stmms-" + workId + "-scan01\",\"workId\":" + workId
                + ",\"subject\":\"SC\",\"role\":\"MARKER\",\"weight\":1}";
        assertEquals("该登录名已经存在", refused(post("/api/admin/users").session(admin).header(ORG, "1")
                .contentType(JSON_TYPE).content(user)));
        // The login name is still taken, yet the subject error is the one returned. Unknown
        // subjects are therefore checked before duplicate names.
        assertEquals("该科目不存在", refused(post("/api/admin/users").session(admin).header(ORG, "1")
                .contentType(JSON_TYPE).content(user.replace("\"SC\"", "\"CUSTOM\""))));
        // The collector endpoint reports the same clash with a different message from the user
        // endpoint.
        assertEquals("该账号已经存在", refused(post("/api/admin/users/collect").session(admin).header(ORG, "1")
                .contentType(JSON_TYPE).content(user)));
        assertEquals("该登录名已经存在", refused(post("/api/admin/inspectors").session(admin).header(ORG, "1")
                .contentType(JSON_TYPE).content(user)));
    }

    @Test
    public void collectorsAndInspectionUsersAreManaged() throws Exception {
        admin = admin();
        long workId = newWork(admin, "采集-" + System.currentTimeMillis());
        String collector = "c" + examNumber();
        postUser("/api/admin/users/collect", "{\"loginName\":\"" + collector + "\",\"password\":\"col123\",\"workId\":"
                + workId + "}");
        // 11 totalElements are the 10 built-in accounts plus the new collector. Size 20 keeps all
        // of them on one page for find().
        JSONObject page = parse(body("/api/admin/users/collect", "workId", "" + workId, "size", "20"));
        assertEquals(11, page.getIntValue("totalElements"));
        JSONObject created = find(page.getJSONArray("content"), collector);
        // A collector posted without role or name gets role COLLECTOR, its loginName as name, and
        // enabled true.
        assertEquals("COLLECTOR|" + collector + "|true", created.getString("role") + "|" + created.getString("name")
                + "|" + created.getBooleanValue("enabled"));
        String id = created.getString("id");
        // Renaming a collector to a built-in scan login is refused in the same way as creating
        // one.
        assertEquals("该账号已经存在", refused(put("/api/admin/users/collect/" + id).session(admin).contentType(JSON_TYPE)
                .content("{\"loginName\":\"stmms-" + workId + "-scan01\"}")));
        mvc.perform(put("/api/admin/users/collect/" + id).session(admin).contentType(JSON_TYPE)
                .content("{\"loginName\":\"" + collector + "x\",\"password\":\"col456\",\"enabled\":false}"))
                .andExpect(status().isOk());
        // The lookup uses the new name, because the PUT above changed loginName to "<collector>x".
        created = find(parse(body("/api/admin/users/collect", "workId", "" + workId, "size", "20"))
                .getJSONArray("content"), collector + "x");
        assertEquals(collector + "x|col456|false", created.getString("name") + "|" + created.getString("password")
                + "|" + created.getBooleanValue("enabled"));
        mvc.perform(delete("/api/admin/users/collect/" + id).session(admin)).andExpect(status().isOk());
        // Deleting the collector leaves only the 10 built-in accounts.
        assertEquals(10, parse(body("/api/admin/users/collect", "workId", "" + workId)).getIntValue("totalElements"));
        // 纪检员/质检员: 列表与重置密码
        JSONObject inspection = find(list("/api/admin/users/inspection"), "stmms-inspection");
        mvc.perform(post("/api/admin/users/inspection/updatePwd").session(admin).param("userId",
                inspection.getString("id"))).andExpect(status().isOk());
        JSONObject reset = find(list("/api/admin/users/inspection"), "stmms-inspection");
        // A reset sets the password to "123456" and raises pwChangedCount by one, so a count of 3
        // becomes 4.
        assertEquals("123456|" + (inspection.getIntValue("pwChangedCount") + 1),
                reset.getString("password") + "|" + reset.getIntValue("pwChangedCount"));
    }

    @Test
    public void inspectorsAreCreatedAsTheUiSendsThemExportedAndDeleted() throws Exception {
        admin = admin();
        long workId = newWork(admin, "复评-" + System.currentTimeMillis());
        String inspector = "i" + examNumber();
        postUser("/api/admin/inspectors", "{\"loginName\":\"" + inspector + "\",\"name\":\"专家甲\",\"password\":"
                + "\"pw1234\",\"workId\":" + workId + ",\"subject\":\"SM\",\"role\":\"INSPECTOR\",\"inspectSM\":true}");
        JSONObject created = find(list("/api/admin/inspectors", "workId", "" + workId), inspector);
        // As with markers, the organization id matches the ORG header sent at creation.
        assertEquals(1L, (long) created.getLong("organizationId"));
        // A PUT carrying only a name keeps the password, which the export below still shows as
        // pw1234.
        mvc.perform(put("/api/admin/inspectors/" + created.getString("id")).session(admin).contentType(JSON_TYPE)
                .content("{\"name\":\"专家乙\"}")).andExpect(status().isOk());
        // The export has the header and a single row: SM shows as "素描", the role as "复评专家", and
        // the rights cell is empty.
        assertEquals("[登录名|姓名|密码|科目|角色|权限, " + inspector + "|专家乙|pw1234|素描|复评专家|]",
                excel("/api/admin/inspectors/export", workId).toString());
        mvc.perform(delete("/api/admin/inspectors/" + created.getString("id")).session(admin))
                .andExpect(status().isOk());
        // After the delete, the work's inspector list is empty.
        assertEquals(0, list("/api/admin/inspectors", "workId", "" + workId).size());
    }
}
