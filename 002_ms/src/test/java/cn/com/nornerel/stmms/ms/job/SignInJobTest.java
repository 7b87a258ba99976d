package cn.com.nornerel.stmms.ms.job;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import cn.com.nornerel.stmms.ms.JobTest;

public class SignInJobTest extends JobTest {

    @Test
    public void adminSignsInReachesTheApiAndSignsOut() throws Exception {
        mvc.perform(get("/api/admin/works").header("organizationId", "1")).andExpect(status().isUnauthorized());
        MockHttpSession session = new MockHttpSession();
        mvc.perform(post("/api/login").session(session).param("loginName", "admin").param("password", "admin123"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.role").value("SUPER_ADMIN"));
        mvc.perform(get("/api/admin/works").session(session).header("organizationId", "1")).andExpect(status().isOk());
        mvc.perform(delete("/api/logout").session(session)).andExpect(status().isOk());
        mvc.perform(get("/api/admin/works").session(session).header("organizationId", "1"))
                .andExpect(status().isUnauthorized());
    }
}
