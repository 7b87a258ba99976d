/*
 * Builds, per workId, a list of distinct random longs from one band of about a million values, on
 * a thread pool so getRandom returns at once. getRandom picks the band multiplier from the
 * workId's last digit plus a regeneration counter shared by all workIds; the pool task draws
 * numbers, drops repeats through a HashSet and only then puts the list into randomMap, which
 * getRandomMap exposes.
 */
package cn.com.nornerel.stmms.ms.commons.utils;

import cn.com.nornerel.stmms.ms.commons.threadPool.MyThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 定义随机数生成器 执行线程
 */
@Component
public class RandomUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(RandomUtil.class);

    // 随机数范围
    private final int minSize = 1000000;
    /**
     * A draw is Math.random() times minSize plus maxSize times the multiplier, so multiplier 3
     * gives values from 3000003 to 4000002.
     */
    private final int maxSize = 1000001;
    private final int randomSize = 2000000;
    private int randomNum = 0;

    private Map<Long, List<Long>> randomMap = new ConcurrentHashMap<>();

    @Autowired
    MyThreadPool myThreadPool;

    /**
     * 可更新随机数的生成方法
     *
     * @param workId      任务id
     * @param againRandom 是否再次生成
     */
    public synchronized void getRandom(Long workId, boolean againRandom) {
        List<Long> list = randomMap.get(workId);
        if (Objects.isNull(list)) {
            list = new ArrayList<>(randomSize);
        }
        // Without a stored list or a rebuild request nothing is generated.
        if (list.size() == 0 || againRandom == true) {
            long start = System.currentTimeMillis();
            if (againRandom == true) {
                list = new ArrayList<>(randomSize);
                randomNum++;
            }
            /**
             * 根据 workId 末位与重新生成次数确定取值区间的倍数，范围为 1-9，
             * 为 0 时在 1-9 之间随机选取
             */
            Long randomReq = workId % 10;
            // Example: workId 37 with randomNum 5 gives 7+5=12, reduced to 2; workId 40 with
            // randomNum 0 gives 0, so a multiplier from 1 to 9 is picked at random.
            randomReq = randomReq + randomNum;
            if (randomReq > 9) {
                randomReq = randomReq % 10;
            }
            randomReq = randomReq == 0 ? (long) (Math.random() * 9 + 1) : randomReq;
            LOGGER.info("workId:{},开始生成随机数:{},randomReq:{}", workId, start, randomReq);
            final Long finalRandomReq = randomReq;
            List finalList = list;
            myThreadPool.arbitratePoolTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    /**
                     * 采取hashSet 去除重复元素
                     */
                    Set<Long> set = new HashSet<>(randomSize);
                    // Two million draws over a million possible values, so the deduplicated list
                    // holds at most 1,000,000 entries.
                    for (int i = 0; i < randomSize; i++) {
                        long id = (long) (Math.random() * minSize + maxSize * finalRandomReq);
                        set.add(id);
                    }
                    //转为list集合存储
                    finalList.addAll(set);
                    set.clear();

                    randomMap.put(workId, finalList);

                    long end = System.currentTimeMillis();
                    LOGGER.info("workId:{},生成随机数耗时：{},数据长度为:{}", workId, (end - start) / 1000 + "s", finalList.size());
                }
            });
        }
    }


    public Map<Long, List<Long>> getRandomMap() {
        return randomMap;
    }

    public void setRandomMap(Map<Long, List<Long>> randomMap) {
        this.randomMap = randomMap;
    }
}
