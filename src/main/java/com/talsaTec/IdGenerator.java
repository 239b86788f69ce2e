package com.talsaTec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ, so that PendingIntents made from equal intents stay apart.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
