/*
 * Sorts bots by descending getStrongScore, so the most feared enemy comes first.
 */
package catcat20.core.utils;

import catcat20.core.bot.Bot;

import java.util.Comparator;

/**
 * Strongest enemy first, by getStrongScore.
 */
public class ScoreSorter implements Comparator<Bot> {
	@Override
	public int compare(Bot a, Bot b) {
		// b is compared before a: scores 3 and 2 give -1, so a sorts first.
		return Double.compare(b.getStrongScore(), a.getStrongScore());
	}
}
