/*
 * Wraps the java.util.zip gzip streams to compress and decompress whole byte arrays in memory.
 */
package com.dranovel.market.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 协议数据的压缩与解压（gzip格式）
 */
public class Zip {

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// Closing writes the gzip trailer. Reading the output before this point would return an
		// incomplete stream.
		gzip.close();
		return out.toByteArray();
	}

	/**
	 * 解压失败返回null
	 */
	public static byte[] uncompress(byte[] data) {
		try {
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Reads 1 KB at a time until read returns -1 at the end of the stream, so the output
			// size is not limited by the buffer.
			while ((len = gzip.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			gzip.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
