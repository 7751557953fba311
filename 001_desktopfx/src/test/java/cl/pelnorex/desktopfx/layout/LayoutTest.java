package cl.pelnorex.desktopfx.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class LayoutTest {

	/** The MD5 of the lines, in hexadecimal, as the checksum line holds it. */
	private static final String SIGNED = "VR:1.0:ECO-LAYOUT\nA:10:NOMBRE\nN:5:MONTO\nCS:15:CHECKSUM:9f6548e5e1e26f9ab81ffaca1fcbc914\n";

	@Test
	void signatureIsCheckedWhenAsked() {
		Layout layout = Layout.compile(SIGNED, true);
		// Field lengths 10 + 5 give 15, the length on the checksum line.
		assertEquals(15, layout.getLength());
		assertEquals("9f6548e5e1e26f9ab81ffaca1fcbc914", layout.getSignature());
		// A changed length no longer matches the checksum; without the check the layout still
		// compiles.
		String altered = SIGNED.replace("N:5:MONTO", "N:6:MONTO");
		assertThrows(IllegalArgumentException.class, () -> Layout.compile(altered, true));
		Layout.compile(altered, false);
		// A layout without a checksum line fails even unchecked.
		assertThrows(IllegalArgumentException.class, () -> Layout.compile("VR:1.0:ECO-LAYOUT\nA:10:NOMBRE\n", false));
	}

	/** A number too long for its field (not strict) keeps its low digits, as a numeric move does. */
	@Test
	void aNumberTooLongForItsFieldKeepsItsLowDigits() {
		LayoutMessage message = new LayoutMessage(Layout.compile("VR:1.0:FIELDS\nS:3:MONTO\nCS:3:CHECKSUM:-\n", false));
		// 12345 in a 3-digit field keeps 345.
		message.setValue("MONTO", new BigDecimal(12345));
		assertEquals(new BigDecimal(345), message.getValue("MONTO"));
	}
}
