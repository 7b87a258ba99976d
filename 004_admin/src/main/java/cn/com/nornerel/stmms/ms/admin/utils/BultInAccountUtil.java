package cn.com.nornerel.stmms.ms.admin.utils;

import cn.com.nornerel.stmms.ms.core.domain.enums.BuiltInAccountEnum;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Description: 预置账号工具
 */
@Component
public class BultInAccountUtil {

    @Autowired
    MarkUserRepo markUserRepo;

    /**
     * Description: 新建预置账号
     */
    public void createAccout() {
        List<MarkUser> userList = new ArrayList<>();
        List<Map> mapList = BuiltInAccountEnum.listAccounts();
        if (mapList.size() > 0) {
            for (Map map : mapList) {
                if (Objects.equals(BuiltInAccountEnum.SCAN.name(), map.get("type").toString())) {
                    for (int i = 1; i <= 10; i++) {
                        //登录名以code开头后2位数字自增
                        String loginName = map.get("code").toString().toLowerCase() + lpad(2, i);
                        MarkUser markUser = markUserRepo.findByLoginName(loginName);
                        if (markUser != null) {
                            continue;
                        }
                        String password = "123456";
                        markUser = new MarkUser(loginName, password, 0L, Subject.SC,
                                loginName, Role.findByName((String) map.get("name")), null);
                        markUser.setEnabled(false);
                        userList.add(markUser);
                    }
                } else {
                    String loginName = map.get("code").toString().toLowerCase();
                    MarkUser markUser = markUserRepo.findByLoginName(loginName.toLowerCase());
                    if (markUser != null) {
                        continue;
                    }
                    markUser = new MarkUser(loginName, "123456", 0L, Subject.SC,
                            loginName, Role.findByName((String) map.get("name")), null);
                    userList.add(markUser);
                }
            }
            markUserRepo.save(userList);
        }
    }

    private String randomPassword() {
        //随机6位数字
        String sources = "0123456789";
        String password = "123456";
        for (int i = 0; i <= 100; i++) {
            Random rand = new Random();
            StringBuffer flag = new StringBuffer();
            for (int j = 0; j < 6; j++) {
                flag.append(sources.charAt(rand.nextInt(10)) + "");
            }
            password = flag.toString();
        }
        return password;
    }

    /** 字符串长度不足向前补0 */
    private static String lpad(int length, int number) {
        String f = "%0" + length + "d";
        return String.format(f, number);
    }
}
