/*
 * Finds marks whose level grades stand out and reports them through an ArbitrateResult callback.
 * Both public judge entry points submit their work to the arbitrate pool of MyThreadPool and
 * return at once, so the callback runs on a pool thread. The threshold variant sets the shared
 * MAX_DISTANCE and SUM_DISTANCE fields that the synchronous pairwise judge reads. The paper-level
 * variant measures each mark against one reference grade.
 */
package cn.com.nornerel.stmms.ms.commons.constant;

import cn.com.nornerel.stmms.ms.commons.threadPool.MyThreadPool;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArbitrateCallback {

	private static Logger LOGGER = LoggerFactory.getLogger(ArbitrateCallback.class);

	/**
	 * Thresholds read by the pairwise judge; each threshold-based judge call overwrites them.
	 */
	public int MAX_DISTANCE = 2;

	public int SUM_DISTANCE = 5;
	
	@Autowired
	MyThreadPool myThreadPool;
	
	public void judge(Map<Long,String> levelsMap,int maxDistance,ArbitrateResult ar) {
		myThreadPool.arbitratePoolTaskExecutor.submit(new Callable<List<Distance>>() {  
            @Override  
            public List<Distance> call() throws Exception {
            	List<Distance> result;
            	// 隔档值是共用字段: 设置、评判与记录须在同一把锁内, 免得并发的评判互相改写
            	synchronized (ArbitrateCallback.this) {
    				MAX_DISTANCE=maxDistance;
    				// Example: maxDistance 2 gives a sum threshold of 5.
    				SUM_DISTANCE = MAX_DISTANCE * 2+1;
            		result=judge(levelsMap,ar);
            		if(Objects.nonNull(result)) {
    					LOGGER.info("LEVELS:{},设置的隔档档位为:{},设置的最大落差值和为:{},需要打回的档位为:{}",
    							levelsMap.values().stream().collect(Collectors.toList()),
    							ArbitrateCallback.this.MAX_DISTANCE,
    							ArbitrateCallback.this.SUM_DISTANCE,
    							JSONObject.toJSONString(result));
    				}
            	}
    			// Runs after the lock is released, so a slow callback does not hold up other
    			// judgements.
    			ar.callback(result);
    			return result;
            }
        });
	}
	
	public void judge(Map<Long,String> levelsMap,String paperLevel,ArbitrateResult ar) {
		myThreadPool.arbitratePoolTaskExecutor.submit(new Callable<List<Distance>>() {  
            @Override  
            public List<Distance> call() throws Exception {
            	List<Distance> result=new ArrayList<>();
        		// Only the first character of each grade is compared. An empty paperLevel or grade
        		// throws StringIndexOutOfBoundsException, which ends the task before the callback
        		// runs.
        		char p = paperLevel.charAt(0);
        		levelsMap.forEach((k,v)->{
        			char c=v.charAt(0);
        			Distance d = new Distance(c,k);
        			int distance = Math.abs(c-p);
        			d.distance=distance;
        			// Example: grade 'C' against paper level 'A' gives distance 2 and deviation 2;
        			// 'A' against 'C' gives distance 2 and deviation -2.
        			d.deviation=c-p;
					result.add(d);
        			LOGGER.info("计算档位偏差值:{}", JSONObject.toJSONString(d));
        		});
            	if(Objects.nonNull(result)) {
    				LOGGER.info("LEVELS:{},paperLevel为:{},档位落差为:{}",
    						levelsMap.values().stream().collect(Collectors.toList()),
    						paperLevel,
    						JSONObject.toJSONString(result));
    			}
    			ar.callback(result);
    			return result;
            }
        });
	}
	
	/**
	 * Each grade is compared with every grade in the map, including itself at distance 0, to
	 * collect the largest gap and the sum of gaps. A mark is kept only when both values reach the
	 * thresholds. Example with thresholds 2 and 5 and grades A, C, E: A gets max 4 and sum 6 and
	 * is kept, C gets max 2 and sum 4 and is not.
	 */
	public List<Distance> judge(Map<Long,String> levelsMap,ArbitrateResult ar) {
		List<Distance> result=new ArrayList<>();
		levelsMap.forEach((k,v)->{
			char c=v.charAt(0);
			Distance d = new Distance(c,k);
			levelsMap.forEach((k1,v1)->{
				char other = v1.charAt(0);
				int distance = Math.abs(c-other);
				d.max=Math.max(d.max, distance);
				d.sum+=distance;
			});
			if(d.max>=MAX_DISTANCE&&d.sum>=SUM_DISTANCE) {
				result.add(d);
			}
			LOGGER.info("计算档位最大落差档位和档位和:{}", JSONObject.toJSONString(d));
		});
		return result;
	}

	public class Distance {
		char c;
		int max;
		int sum; 
		int distance;
		//偏差值
		int deviation;
		Long markId;

		public Distance(char c, Long markId) {
			super();
			this.c = c;
			this.max = 0;
			this.sum = 0;
			this.distance = 0;
			this.deviation = 0;
			this.markId = markId;
		}

		public char getC() {
			return c;
		}

		public void setC(char c) {
			this.c = c;
		}

		public int getMax() {
			return max;
		}

		public void setMax(int max) {
			this.max = max;
		}

		public int getSum() {
			return sum;
		}

		public void setSum(int sum) {
			this.sum = sum;
		}

		public int getDistance() {
			return distance;
		}

		public void setDistance(int distance) {
			this.distance = distance;
		}

		public Long getMarkId() {
			return markId;
		}

		public void setMarkId(Long markId) {
			this.markId = markId;
		}

		public int getDeviation() {
			return deviation;
		}

		public void setDeviation(int deviation) {
			this.deviation = deviation;
		}

		

	}
}
