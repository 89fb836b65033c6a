package com.fr.base.core;

import java.io.OutputStream;

/**
 * 授权信息的解密.
 * 本工程不带解密所需的数据, 所以解密总是被拒绝, 授权检查保持不通过.
 */
public class RSADecode {

	private RSADecode() {
	}

	/**
	 * 解密授权字节并写到 out.
	 *
	 * @throws UnsupportedOperationException 总是抛出, 不提供解密
	 */
	public static void decode(byte[] bytes, OutputStream out) throws Exception {
		throw new UnsupportedOperationException("Licence decoding is not available.");
	}
}
