package net.taltania.imifi.view.sliderbar;

import java.nio.charset.Charset;

/**
 * Turns Chinese text into letters for sorting and searching: each common Chinese character (the
 * first level of GB2312, which is ordered by pinyin) becomes the lower-case first letter of its
 * pinyin, found from the GB2312 code ranges of each letter; "北京" gives "bj". Other characters
 * are kept as they are.
 */
public class CharacterParser {

	private static final Charset GB2312 = Charset.forName("GB2312");

	/** the first GB2312 code of each letter below, then the end of the first level */
	private static final int[] CODES = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
			0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
			0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	private static final char[] LETTERS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l',
			'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };

	private static final CharacterParser INSTANCE = new CharacterParser();

	public static CharacterParser getInstance() {
		return INSTANCE;
	}

	/** The letter for one character, or the character itself if it has none. */
	private char convert(char ch) {
		if (ch < 0x80) {
			return ch;
		}
		byte[] bytes = String.valueOf(ch).getBytes(GB2312);
		if (bytes.length != 2) {
			return ch;
		}
		int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
		for (int i = LETTERS.length - 1; i >= 0; i--) {
			if (code >= CODES[i]) {
				return code < CODES[CODES.length - 1] ? LETTERS[i] : ch;
			}
		}
		return ch;
	}

	/** The text with each Chinese character replaced by its pinyin's first letter. */
	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder(chs.length());
		for (int i = 0; i < chs.length(); i++) {
			sb.append(convert(chs.charAt(i)));
		}
		return sb.toString();
	}
}
