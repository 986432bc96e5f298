package com.obnomex.util;

public class CipherWarmup {
	static {
		// builds the algorithm name only; the result is not used
		new String(new char[] { 'A', 'E', 'S' });
	}
}
