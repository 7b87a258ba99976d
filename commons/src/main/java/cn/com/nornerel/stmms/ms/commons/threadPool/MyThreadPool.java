/*
 * Builds and starts one shared executor in its constructor and exposes it as a public final field.
 */
package cn.com.nornerel.stmms.ms.commons.threadPool;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * 档位仲裁、随机数生成等异步任务线程池
 */
@Component
public class MyThreadPool {

    public final ThreadPoolTaskExecutor arbitratePoolTaskExecutor = new ThreadPoolTaskExecutor();

    public MyThreadPool() {
        arbitratePoolTaskExecutor.setCorePoolSize(10);
        arbitratePoolTaskExecutor.setMaxPoolSize(50);
        // Threads beyond the 10 core ones start only after 1000 tasks are queued; the policy below
        // applies past 50 threads.
        arbitratePoolTaskExecutor.setQueueCapacity(1000);
        arbitratePoolTaskExecutor.setThreadNamePrefix("arbitrate-");
        // 队列满时由调用线程执行，评卷请求不被拒绝
        arbitratePoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // Must come after the setters, because the settings take effect only when the executor is
        // created here.
        arbitratePoolTaskExecutor.initialize();
    }
}
