/*
 * Checks licence bytes and records the latest result in the shared STATE.
 */
package com.fr.base.core.util.verify;

import com.fr.base.core.RSADecode;
import com.fr.base.core.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * 授权信息的检查: 授权字节解密后是带 deadline (毫秒) 的 JSON, 没过期才算有效.
 * 最近一次检查的结论记在 STATE 里. 解不开或读不出时不通过.
 */
public class Verifier {

	public static final State STATE = new State();

	private Verifier() {
	}

	/**
	 * 检查授权字节, 结论同时记进 STATE.
	 */
	public static boolean verify(byte[] bytes) {
		boolean valid = false;
		// Null or empty bytes fail without decoding.
		if (bytes != null && bytes.length > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				RSADecode.decode(bytes, out);
				JSONObject jo = new JSONObject(new String(out.toByteArray(), "UTF-8"));
				valid = jo.getLong("deadline") > System.currentTimeMillis();
			} catch (Exception e) {
				valid = false;
			}
		}
		// Written on every call, so STATE holds the most recent result.
		STATE.valid = valid;
		return valid;
	}

	/**
	 * 最近一次检查的结论, 还没检查过时无效.
	 */
	public static final class State {
		/**
		 * volatile, so a result written by one thread is seen by other threads.
		 */
		private volatile boolean valid;

		private State() {
		}

		public boolean isValid() {
			return valid;
		}
	}
}
