package com.dranovel.market.net;

import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class ZipTest {

	/** An answer that isn't gzip, or is cut short, gives null (HttpMgr then answers onSuccess(null)). */
	@Test
	public void unreadableBytesGiveNull() throws Exception {
		assertNull(Zip.uncompress("{\"appLst\":[]}".getBytes("UTF-8")));
		byte[] zipped = Zip.compress("{\"appLst\":[]}".getBytes("UTF-8"));
		assertNull(Zip.uncompress(Arrays.copyOf(zipped, zipped.length / 2)));
	}
}
