package cn.com.nornerel.stmms.ms;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 作业测试基类: 整个程序 + MockMvc, 连本机 MariaDB 的测试库 (-Dtest.db 可换库名)
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/${test.db:stmms_test}?createDatabaseIfNotExist=true",
        "sys.config.imageDir=target/upload/images", "sys.config.thumbDir=target/upload/thumbs",
        "sys.config.sheetDir=target/upload/sheet", "sys.config.watermark=target/upload/watermark",
        "sys.config.localhostPath=target/upload" })
@AutoConfigureMockMvc
public abstract class JobTest {

    @Autowired
    protected MockMvc mvc;

    /** 以网页端方式登录 (表单参数), 返回带 token 的会话 */
    protected MockHttpSession login(String loginName, String password) throws Exception {
        MockHttpSession session = new MockHttpSession();
        mvc.perform(post("/api/login").session(session).param("loginName", loginName).param("password", password))
                .andExpect(status().isOk());
        return session;
    }

    protected MockHttpSession admin() throws Exception {
        return login("admin", "admin123");
    }

    /** 以 JSON 发出请求体 */
    protected static String json(Object o) {
        return JSON.toJSONString(o);
    }

    protected static JSONObject parse(String s) {
        return JSON.parseObject(s);
    }

    protected static final MediaType JSON_TYPE = MediaType.APPLICATION_JSON_UTF8;
}
