/*
 * Maps rows from aggregate queries, given as Object arrays, to LevelStatDTO. toDTO expects an id
 * and then a count, while toScoreDTO has no id column, so each of its indexes is one lower.
 * Trailing statistic columns are read only when the row is long enough.
 */
package cn.com.nornerel.stmms.ms.marking.assembler;

import cn.com.nornerel.stmms.ms.marking.dto.LevelStatDTO;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.springframework.stereotype.Component;

@Component
public class LevelStatAssembler {

	public LevelStatDTO toDTO(Object[] levelStats) {
		LevelStatDTO levelStatDTO = null;
		if(levelStats != null) {
			levelStatDTO = new LevelStatDTO();
			levelStatDTO.setId(levelStats[0]);
			// The count goes through String.valueOf, so any integral type works, e.g. Long 42
			// becomes "42" and then 42. A null count throws NumberFormatException, and intValue
			// keeps only the low 32 bits.
			BigInteger count = new BigInteger(String.valueOf(levelStats[1]));
			levelStatDTO.setCount(count.intValue());
			// Trailing columns must be BigDecimal or the cast fails; intValue drops the fraction,
			// e.g. 3.7 becomes 3.
			if(levelStats.length > 2) {
				BigDecimal rejected = (BigDecimal) levelStats[2];
				levelStatDTO.setRejected(rejected.intValue());
			}
			if(levelStats.length > 3) {
				BigDecimal arbitrated = (BigDecimal) levelStats[3];
				levelStatDTO.setArbitrated(arbitrated.intValue());
			}
			if(levelStats.length > 4) {
				BigDecimal shift = (BigDecimal) levelStats[4];
				levelStatDTO.setShift(shift.intValue());
			}
			if(levelStats.length > 5) {
				BigDecimal shiftScore = (BigDecimal) levelStats[5];
				levelStatDTO.setShiftScore(shiftScore.intValue());
			}
		}
		return levelStatDTO;
	}

	/**
	 * Same rules as toDTO, but with the count at index 0 and no id set.
	 */
	public LevelStatDTO toScoreDTO(Object[] levelStats) {
		LevelStatDTO levelStatDTO = null;
		if(levelStats != null) {
			levelStatDTO = new LevelStatDTO();
			BigInteger count = new BigInteger(String.valueOf(levelStats[0]));
			levelStatDTO.setCount(count.intValue());
			if(levelStats.length > 1) {
				BigDecimal rejected = (BigDecimal) levelStats[1];
				levelStatDTO.setRejected(rejected.intValue());
			}
			if(levelStats.length > 2) {
				BigDecimal arbitrated = (BigDecimal) levelStats[2];
				levelStatDTO.setArbitrated(arbitrated.intValue());
			}
			if(levelStats.length > 3) {
				BigDecimal shift = (BigDecimal) levelStats[3];
				levelStatDTO.setShift(shift.intValue());
			}
			if(levelStats.length > 4) {
				BigDecimal shiftScore = (BigDecimal) levelStats[4];
				levelStatDTO.setShiftScore(shiftScore.intValue());
			}
		}
		return levelStatDTO;
	}
}
