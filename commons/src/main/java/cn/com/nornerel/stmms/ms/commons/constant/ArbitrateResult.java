/*
 * Receives the Distance list computed by ArbitrateCallback, on a pool thread.
 */
package cn.com.nornerel.stmms.ms.commons.constant;

import java.util.List;

public interface ArbitrateResult {

	void callback(List<ArbitrateCallback.Distance> distances);

	
}
