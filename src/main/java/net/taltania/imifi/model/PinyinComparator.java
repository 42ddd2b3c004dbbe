package net.taltania.imifi.model;

import java.util.Comparator;

import net.taltania.imifi.view.sliderbar.CharacterParser;

/**
 * Orders contacts by their index letter, with "#" last, and within a letter by the letters of
 * their names.
 */
public class PinyinComparator implements Comparator<SortModel> {

	private final CharacterParser characterParser = CharacterParser.getInstance();

	@Override
	public int compare(SortModel o1, SortModel o2) {
		boolean other1 = o1.getSortLetters().equals("#");
		boolean other2 = o2.getSortLetters().equals("#");
		if (other1 != other2) {
			return other1 ? 1 : -1;
		}
		int byLetter = o1.getSortLetters().compareTo(o2.getSortLetters());
		if (byLetter != 0) {
			return byLetter;
		}
		return characterParser.getSelling(o1.getName()).compareToIgnoreCase(
				characterParser.getSelling(o2.getName()));
	}
}
