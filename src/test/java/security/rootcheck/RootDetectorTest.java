package security.rootcheck;

import static org.junit.Assert.assertEquals;

import crypto.StringUtils;

import org.junit.Test;

public class RootDetectorTest {

	@Test
	public void unsignedRuleSetIsRefused() {
		String rules = "<rules><version>99</version></rules>";
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 256; i++) {
			token.append('0');
		}
		// Upper case, since an all-lowercase token of 300 characters is refused with -4604 below.
		token.append(StringUtils.toHex(rules.getBytes()).toUpperCase());

		assertEquals(-4605, RootDetector.checkDevice(token.toString()).getCode());
	}

	@Test
	public void malformedTokensAreRefusedBeforeTheSignature() {
		assertEquals(-4602, RootDetector.checkDevice(null).getCode());
		// A short token gives -4603; 300 lowercase characters give -4604.
		assertEquals(-4603, RootDetector.checkDevice("ABCD").getCode());
		StringBuilder lower = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			lower.append('a');
		}
		assertEquals(-4604, RootDetector.checkDevice(lower.toString()).getCode());
	}
}
