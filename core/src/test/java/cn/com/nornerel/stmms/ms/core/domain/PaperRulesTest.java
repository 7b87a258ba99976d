/*
 * Checks Paper's state rules without a database: rejecting clears the level and records the redo
 * level, arbitrating keeps the paper rejected, and determining a level clears both flags.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PaperRulesTest {

	@Test
	public void rejectClearsLevelAndDetermineLevelClearsRejectAndArbitration() {
		// The no-arg constructor is used so no question or student is needed.
		Paper paper = new Paper();
		paper.setLevel("B");

		paper.reject("C");
		assertTrue(paper.isRejected());
		assertEquals("C", paper.getRedoLevel());
		assertNull(paper.getLevel());
		assertNotNull(paper.getUpdatedOn());

		paper.arbitrate();
		assertTrue(paper.isArbitrated());
		assertNull(paper.getLevel());

		paper.determineLevel("A");
		assertEquals("A", paper.getLevel());
		assertFalse(paper.isRejected());
		assertFalse(paper.isArbitrated());
	}
}
