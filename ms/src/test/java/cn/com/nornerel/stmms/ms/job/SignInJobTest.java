/*
 * Drives sign-in, sign-out, session takeover and password change through MockMvc, checking the
 * status codes and refusal messages the login API returns. marker creates a marker account in a
 * work through the admin session and returns its login name for signIn or JobTest's login to use.
 * signIn returns the refusal text. Each test builds its own work and accounts, so the tests share
 * no users.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;

import cn.com.nornerel.stmms.ms.JobTest;

public class SignInJobTest extends JobTest {

    @Test
    public void adminSignsInReachesTheApiAndSignsOut() throws Exception {
        // Without a signed-in session the admin API answers 401, and after logout the same session
        // gets 401 again.
        mvc.perform(get("/api/admin/works").header("organizationId", "1")).andExpect(status().isUnauthorized());
        MockHttpSession session = new MockHttpSession();
        mvc.perform(post("/api/login").session(session).param("loginName", "admin").param("password", "admin123"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.role").value("SUPER_ADMIN"));
        mvc.perform(get("/api/admin/works").session(session).header("organizationId", "1")).andExpect(status().isOk());
        mvc.perform(delete("/api/logout").session(session)).andExpect(status().isOk());
        mvc.perform(get("/api/admin/works").session(session).header("organizationId", "1"))
                .andExpect(status().isUnauthorized());
    }

    /** 新建一个评卷员账号(body 为 JSON 的其余字段), 返回登录名 */
    private String marker(MockHttpSession admin, long workId, String more) throws Exception {
        // Prefixing a fresh exam number makes the login name unique on each call, so one test can
        // create several markers.
        String loginName = "m" + examNumber();
        // more is spliced in just before the closing brace, so it must be empty or start with a
        // comma, as with the enabled flag below.
        mvc.perform(post("/api/admin/users").session(admin).header(ORG, "1").contentType(JSON_TYPE)
                .content("{\"loginName\":\"" + loginName + "\",\"name\":\"评卷员\",\"password\":\"pw1234\",\"workId\":"
                        + workId + ",\"subject\":\"SC\",\"role\":\"MARKER\",\"markRight\":\"ALLOW_ALL\",\"weight\":1"
                        + more + "}"))
                .andExpect(status().isOk());
        return loginName;
    }

    private String signIn(MockHttpSession session, String loginName, String password) throws Exception {
        return refused(post("/api/login").session(session).param("loginName", loginName).param("password", password));
    }

    @Test
    public void wrongPasswordUnknownUserCollectorAndDisabledUserAreRefused() throws Exception {
        MockHttpSession admin = admin();
        long workId = newWork(admin, "登录-" + System.currentTimeMillis());
        String marker = marker(admin, workId, "");
        MockHttpSession session = new MockHttpSession();
        // A wrong password for an existing user gets the same message as admin with a wrong
        // password; only an unknown name gets its own message.
        assertEquals("用户或密码错误", signIn(session, marker, "pw12345"));
        assertEquals("用户或密码错误", signIn(session, "admin", "wrong"));
        assertEquals("用户不存在", signIn(session, "nobody" + examNumber(), "pw1234"));
        String collector = "c" + examNumber();
        // An account made through the collect endpoint exists, but on this login it is told it may
        // only sign in on the collector side.
        mvc.perform(post("/api/admin/users/collect").session(admin).header(ORG, "1").contentType(JSON_TYPE)
                .content("{\"loginName\":\"" + collector + "\",\"password\":\"pw1234\",\"workId\":" + workId + "}"))
                .andExpect(status().isOk());
        assertEquals("该账户只能在采集端登录", signIn(session, collector, "pw1234"));
        assertEquals("用户被禁用", signIn(session, marker(admin, workId, ",\"enabled\":false"), "pw1234"));
        // None of the refused attempts leaves the shared session signed in.
        mvc.perform(get("/api/admin/works").session(session).header(ORG, "1")).andExpect(status().isUnauthorized());
    }

    @Test
    public void aLaterSignInTakesTheSessionOver() throws Exception {
        MockHttpSession admin = admin();
        long workId = newWork(admin, "会话-" + System.currentTimeMillis());
        String marker = marker(admin, workId, "");
        MockHttpSession first = login(marker, "pw1234");
        mvc.perform(get("/api/level").session(first).param("workId", "" + workId)).andExpect(status().isOk());
        // The same marker signing in again makes the first session answer 401, while the second
        // keeps working.
        MockHttpSession second = login(marker, "pw1234");
        mvc.perform(get("/api/level").session(first).param("workId", "" + workId))
                .andExpect(status().isUnauthorized());
        mvc.perform(get("/api/level").session(second).param("workId", "" + workId)).andExpect(status().isOk());
        // 登录名改作采集员后, 其网页会话被拒
        long id = JSON.parseArray(mvc.perform(get("/api/markers").session(admin).param("workId", "" + workId)
                .param("subject", "SC")).andReturn().getResponse().getContentAsString()).getJSONObject(0).getLongValue("id");
        // The id is the first entry of the SC marker list, and this work has only this one marker.
        // Deleting it and re-creating the login name as a collector account also turns away the
        // still-open second session.
        mvc.perform(delete("/api/admin/users/" + id).session(admin)).andExpect(status().isOk());
        mvc.perform(post("/api/admin/users/collect").session(admin).header(ORG, "1").contentType(JSON_TYPE)
                .content("{\"loginName\":\"" + marker + "\",\"workId\":" + workId + "}")).andExpect(status().isOk());
        mvc.perform(get("/api/level").session(second).param("workId", "" + workId))
                .andExpect(status().isUnauthorized());
    }

    @Test
    public void passwordChangeNeedsSixCharactersAndReplacesTheOldOneOfTheSignedInUserOnly() throws Exception {
        MockHttpSession admin = admin();
        long workId = newWork(admin, "改密-" + System.currentTimeMillis());
        String marker = marker(admin, workId, "");
        MockHttpSession session = new MockHttpSession();
        // The login reply carries the user id that the password endpoint path needs.
        long id = parse(mvc.perform(post("/api/login").session(session).param("loginName", marker)
                .param("password", "pw1234")).andReturn().getResponse().getContentAsString()).getLongValue("id");
        // Five characters are refused with the minimum-length message; the six-character password
        // in the next call is accepted.
        assertEquals("密码长度不能小于6位", refused(patch("/api/" + id + "/password").session(session)
                .contentType(JSON_TYPE).content("{\"password\":\"12345\"}")));
        mvc.perform(patch("/api/" + id + "/password").session(session).contentType(JSON_TYPE)
                .content("{\"password\":\"123456\"}")).andExpect(status().isOk());
        // A second marker's session may not change this marker's password.
        MockHttpSession other = login(marker(admin, workId, ""), "pw1234");
        assertEquals("只能修改本人的密码", refused(patch("/api/" + id + "/password").session(other)
                .contentType(JSON_TYPE).content("{\"password\":\"654321\"}")));
        // After the change the old password is refused and the new one works, with pwChangedCount
        // raised to 1.
        assertEquals("用户或密码错误", signIn(new MockHttpSession(), marker, "pw1234"));
        mvc.perform(post("/api/login").param("loginName", marker).param("password", "123456"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.pwChangedCount").value(1));
    }
}
