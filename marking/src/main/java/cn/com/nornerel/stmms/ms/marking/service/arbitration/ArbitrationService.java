package cn.com.nornerel.stmms.ms.marking.service.arbitration;

import java.util.OptionalInt;
import java.util.stream.IntStream;

public class ArbitrationService {

	// Arbitration is needed when any two scores differ by at least the allowed deviation
	public static boolean arbitrate(int deviation, int... sources) {
		// One slot per ordered pair, self-pairs included: 3 scores need 9.
		int[] values = new int[(int) Math.pow(sources.length, 2)];
		int i = 0;
		for (int source : sources) {
			for (int inner : sources) {
				values[i] = Math.abs(source - inner);
				i++;
			}
		}

		OptionalInt optionalInt = IntStream.of(values).max();
		// With no scores, max is 0, so only a deviation of 0 or below returns true.
		int max = optionalInt.orElse(0);
		if (max >= deviation) {
			return true;
		}
		return false;
	}
}
