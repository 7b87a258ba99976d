/*
 * Tests both judge forms of ArbitrateCallback against a real MyThreadPool. One form compares the
 * markers' levels with each other under a given gap; the other measures each marker's level
 * against a paper level. Results arrive through a callback on pool threads, so the helpers
 * complete a CompletableFuture from it and wait at most ten seconds.
 */
package cn.com.nornerel.stmms.ms.commons.constant;

import cn.com.nornerel.stmms.ms.commons.threadPool.MyThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 档位落差规则：评卷后的自动打回与档位偏差记录都以此为据
 */
public class ArbitrateCallbackTest {

    /**
     * Shared by all tests: the pool is given to the callback through its field and shut down once
     * after the class.
     */
    private static MyThreadPool pool;
    private static ArbitrateCallback callback;

    @BeforeClass
    public static void setUp() {
        pool = new MyThreadPool();
        callback = new ArbitrateCallback();
        callback.myThreadPool = pool;
    }

    @AfterClass
    public static void tearDown() {
        pool.arbitratePoolTaskExecutor.shutdown();
    }

    /**
     * Marker ids are 1, 2, 3 in argument order, so in levels("A", "B", "D") marker 3 holds D, the
     * id the first test expects back.
     */
    private static Map<Long, String> levels(String... ls) {
        Map<Long, String> map = new HashMap<>();
        for (int i = 0; i < ls.length; i++) {
            map.put((long) i + 1, ls[i]);
        }
        return map;
    }

    private static List<ArbitrateCallback.Distance> judge(Map<Long, String> levels, int maxDistance) throws Exception {
        CompletableFuture<List<ArbitrateCallback.Distance>> f = new CompletableFuture<>();
        // f::complete receives the result list when judging ends; a timeout in get means the
        // callback was never called.
        callback.judge(levels, maxDistance, f::complete);
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void rejectsOnlyTheLevelsPastBothMaxAndSumDistance() throws Exception {
        // 隔档2：最大落差>=2 且落差和>=5 的档位被打回。D 对 A、B 落差 3、2，和为 5
        List<ArbitrateCallback.Distance> result = judge(levels("A", "B", "D"), 2);
        // Only D is sent back: its gaps to A and B are 3 and 2, so the maximum 3 reaches the gap
        // of 2 and the sum 5 reaches the required 5. A and B do not reach both limits.
        assertEquals(1, result.size());
        assertEquals('D', result.get(0).getC());
        assertEquals(Long.valueOf(3), result.get(0).getMarkId());
        assertEquals(3, result.get(0).getMax());
        assertEquals(5, result.get(0).getSum());

        // 落差2 但和只有 4：不打回
        assertTrue(judge(levels("A", "A", "C"), 2).isEmpty());
        // 隔档3 时和须 >=7：同一组不再打回
        assertTrue(judge(levels("A", "B", "D"), 3).isEmpty());

        // 隔档不同的评判同时在线程池里执行: 各按自己的隔档评判
        List<CompletableFuture<List<ArbitrateCallback.Distance>>> futures = new ArrayList<>();
        // Even i uses gap 2 and expects one rejection; odd i uses gap 3 and expects none. Results
        // that crossed between concurrent tasks would break the counts.
        for (int i = 0; i < 400; i++) {
            CompletableFuture<List<ArbitrateCallback.Distance>> f = new CompletableFuture<>();
            callback.judge(levels("A", "B", "D"), 2 + i % 2, f::complete);
            futures.add(f);
        }
        for (int i = 0; i < futures.size(); i++) {
            assertEquals("隔档" + (2 + i % 2), i % 2 == 0 ? 1 : 0, futures.get(i).get(10, TimeUnit.SECONDS).size());
        }
    }

    @Test
    public void measuresEachLevelAgainstThePaperLevel() throws Exception {
        CompletableFuture<List<ArbitrateCallback.Distance>> f = new CompletableFuture<>();
        // B is the paper level; A is one step below it and D two steps above.
        callback.judge(levels("A", "D"), "B", f::complete);
        Map<Long, ArbitrateCallback.Distance> byMarker = f.get(10, TimeUnit.SECONDS).stream()
                .collect(Collectors.toMap(ArbitrateCallback.Distance::getMarkId, d -> d));
        // distance is unsigned while deviation keeps the sign: A against B gives 1 and -1, and D
        // against B gives 2 and 2.
        assertEquals(1, byMarker.get(1L).getDistance());
        assertEquals(-1, byMarker.get(1L).getDeviation());
        assertEquals(2, byMarker.get(2L).getDistance());
        assertEquals(2, byMarker.get(2L).getDeviation());
    }
}
