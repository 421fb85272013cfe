/*
 * Checks helpers in the sdk util package. These are DES round trips through CipherUtils (ECB with
 * a default key, and CBC via hex) and CryptoUtils, a known MD5 digest, NetworkHelper's screen size
 * from an application context, and XmlResourceParser turning a response element into a
 * StatusResponse while refusing an unknown root tag.
 */
package cn.cmgame.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import cn.cmgame.sdk.response.StatusResponse;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/**
	 * Feeds the string to Android's pull parser and returns whatever record XmlResourceParser
	 * builds from it.
	 */
	private static Object parse(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return new XmlResourceParser(parser).parse();
	}

	@Test
	public void cipherUtilsDesEcbAndCbcRoundTripThroughHex() throws Exception {
		// The UTF-8 bytes include multibyte characters, so the round trip also checks that the
		// decrypted text is decoded back as UTF-8.
		byte[] clear = "订单 42 price=100".getBytes(StandardCharsets.UTF_8);
		String ecbHex = CipherUtils.encryptWithDefaultKey(clear);
		// DES works on 8-byte blocks, which are 16 hex digits each. Uppercase output in whole
		// groups of 16 shows the input was padded to full blocks.
		assertTrue(ecbHex, ecbHex.matches("([0-9A-F]{16})+"));
		assertEquals("订单 42 price=100", CipherUtils.decryptWithDefaultKey(CipherUtils.hexToBytes(ecbHex)));

		String cbcHex = CipherUtils.encryptCbcToHex("order=42&price=100");
		assertTrue(cbcHex, cbcHex.matches("([0-9A-F]{16})+"));
		// The CBC output must differ from the plain hex of the same text, so it is really
		// enciphered.
		assertNotEquals(CipherUtils.toHex("order=42&price=100".getBytes()), cbcHex);
		assertEquals("order=42&price=100", new String(CipherUtils.decryptCbcFromHex(cbcHex)));
	}

	@Test
	public void cryptoUtilsDesRoundTripsAndMd5() throws Exception {
		// DES takes an 8-byte key, and "SECRET08" is exactly 8 bytes.
		byte[] key = "SECRET08".getBytes();
		byte[] clear = "member order".getBytes();
		byte[] sealed = CryptoUtils.encryptDes(clear, key);
		assertArrayEquals(clear, CryptoUtils.decryptDes(sealed, key));
		// The same DES as CipherUtils' ECB form.
		assertArrayEquals(clear, CipherUtils.decryptDesEcb(sealed, "SECRET08"));
		// This is the well-known MD5 digest of "abc", written as uppercase hex.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", CipherUtils.toHex(CryptoUtils.md5("abc".getBytes())));
	}

	@Test
	public void networkHelperMeasuresTheScreenFromAnApplicationContext() {
		NetworkHelper helper = new NetworkHelper(RuntimeEnvironment.getApplication());
		helper.initialize();
		// Only positive sizes are required, since the emulated screen's size is not fixed here.
		assertTrue(helper.getScreenWidth() > 0 && helper.getScreenHeight() > 0);
	}

	@Test
	public void statusResponseIsReadFromXml() throws Exception {
		Object record = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<response>\n  <status>200080</status>\n  <message>Order refused</message>\n</response>");
		StatusResponse response = (StatusResponse) record;
		// The status text "200080" is read into an int.
		assertEquals(200080, response.getStatus());
		assertEquals("Order refused", response.getMessage());
	}

	@Test
	public void unknownTagIsRefused() {
		// A root element other than "response" must make the parser throw and not return a record.
		assertThrows(XmlPullParserException.class, () -> parse("<answer><status>0</status></answer>"));
	}
}
