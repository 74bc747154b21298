/*
 * Parses ISO 8601-style duration strings such as P1Y2M or PT1H30M into unit and count pairs, and
 * formats them as localized text. parse walks the string once and reads symbols as time units
 * after T; format sorts the pairs by unit order and joins their plural strings.
 */
package app.solnezo

import android.content.res.Resources
import java.text.ParseException

enum class PeriodUnit(val symbol:Char, val pluralRes:Int, val factor:Int, val timePart:Boolean = false) {
	YEARS('y', PluralRes.YEARS, StringRes.YEARS),
	MONTHS('m', PluralRes.MONTHS, StringRes.MONTHS),
	WEEKS('w', PluralRes.WEEKS, StringRes.WEEKS),
	DAYS('d', PluralRes.DAYS, StringRes.DAYS),
	HOURS('h', PluralRes.HOURS, StringRes.HOURS, true),
	MINUTES('m', PluralRes.MINUTES, StringRes.MINUTES, true),
	SECONDS('s', PluralRes.SECONDS, StringRes.SECONDS, true);

	
	companion object {
		/**
		 * Matching ignores case; null means no unit uses the symbol, and the caller then drops
		 * that part.
		 */
		private fun fromSymbol(symbol:Char, timePart:Boolean):PeriodUnit? {
			// M stands in both parts: the unit of the part being read comes first.
			for (unit in PeriodUnit.values().sortedBy { it.timePart != timePart })
				if (unit.symbol.lowercaseChar() == symbol.lowercaseChar())
					return unit;
			
			return null;
		}
		
		/**
		 * Throws ParseException unless the string starts with P. A symbol without digits, or an
		 * unknown symbol, is skipped, and a count too large for Int makes toInt throw.
		 */
		fun parse(periodString:String?):MutableList<Pair<PeriodUnit, Int>> {
			var start = 0;
			var timePart = false;
			if (periodString.isNullOrEmpty() || periodString[0].lowercaseChar() != 'p')
				throw ParseException("Unable to parse string $periodString", 0);

			val parts = ArrayList<Pair<PeriodUnit, Int>>();
			while (true) {
				start++;
				if (start >= periodString.length)
					return parts;
				
				// After the T separator the symbols are time units, so M reads as minutes there.
				if (periodString[start].lowercaseChar() == 't') {
					timePart = true;
					continue;
				}
				
				// Skip the digits; end stops at the unit symbol following them
				var end = start;
				while (end + 1 < periodString.length && periodString[end].isDigit())
					end++;
				
				// Example: in P1Y2M with start at 1, end stops at 2 on Y, giving (YEARS, 1); start
				// moves to 2 and the next round reads 2M.
				if (start != end) {
					val number = periodString.substring(start, end);
					val unit = fromSymbol(periodString[end], timePart);
					if (unit != null)
						parts += Pair(unit, number.toInt());
				}
				
				start = end;
			}
		}

		fun format(res:Resources, periodString:String?):String {
			if (periodString.isNullOrEmpty())
				return "Undefined";

			val units = parse(periodString);
			// Ordinal order puts years first and seconds last, so PT30M1H lists hours before
			// minutes.
			units.sortWith { p1, p2 -> p1.first.ordinal.compareTo(p2.first.ordinal) };
			
			val stringBuilder = StringBuilder();
			for (i in units.indices) {
				if (i > 0)
					// Three parts read A, B and C; two read A and B.
					if (i + 1 < units.size)
						stringBuilder.append(", ");
					else // Last part
						stringBuilder.append(" and ");
				
				val (unit, number) = units[i];
				val string = res.getQuantityString(unit.pluralRes, number);
				val stringPart = String.format(string, number);
				stringBuilder.append(stringPart);
			}
			return stringBuilder.toString();
		}
	}
}
