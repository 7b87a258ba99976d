/*
 * Runs once after the Spring context has started, as a CommandLineRunner. It loads every active
 * work and calls RandomUtil.getRandom for each with the flag false. ScheduledTask makes the same
 * call with true when its draws from the in-memory sequence pool keep being rejected.
 */
package cn.com.nornerel.stmms.ms;

import cn.com.nornerel.stmms.ms.commons.utils.RandomUtil;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 
    * @ClassName: StartRunning 
    * @Description: 服务器启动时执行
    *
 */
@Component
public class StartRunning implements CommandLineRunner {

      private static Logger LOGGER = LoggerFactory.getLogger(StartRunning.class);

      @Autowired
      WorkRepo workRepo;
      
      @Autowired
      RandomUtil randomUtil;
      
      /* (non-Javadoc)
       * @see org.springframework.boot.CommandLineRunner#run(java.lang.String[])
       */
      @Override
      public void run(String... args) {
            LOGGER.info("服务器启动时执行 start");
            //服务器启动 就生成随机seq
            List<Work> works = workRepo.findAllByActiveTrue();
            for(Work work : works){
                 // The return value is not used, and with no active works the loop calls nothing.
                 randomUtil.getRandom(work.getId(),false);
            }
            LOGGER.info("服务器启动时执行 end");
      }
}
