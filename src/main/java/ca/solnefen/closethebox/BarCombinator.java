package ca.solnefen.closethebox;

import java.util.ArrayList;

/**
 * This class handles possible combinations of bars. Bars can be set up in a
 * bitfield and combined with a sum. It then tries to find out all possible
 * combinations of bars to add to that sum.
 * 
 */
public class BarCombinator
{

	public BarCombinator()
	{
	}

	/**
	 * @param pABC
	 *            ArrayList of BarCombination-Objects
	 * @param pValue
	 * @return true if pValue is included in pABC
	 */
	public static boolean isInCombinations(ArrayList<BarCombination> pABC,
			int pValue)
	{
		if (pABC == null)
		{
			return false;
		}

		boolean res = false;
		for (BarCombination bC : pABC)
		{
			// Bar indices are zero-based, so pValue is compared as an index, not a bar number.
			if (bC.getFirst() == pValue || (bC.isSecond() && bC.getSecond() == pValue))
			{
				res = true;
			}
		}

		return res;
	}

	public static String getCombinationsString(boolean[] pBars, int pSum)
	{
		ArrayList<BarCombination> abc = getCombinations(pBars, pSum);
		String s = "";
		
		for (BarCombination bc : abc)
		{
			// Adds one to each zero-based index so the text shows bar numbers 1 to 9, e.g. "(1,4)
			// (5) " for sum 5.
			s += "(" + Integer.toString(bc.getFirst() + 1);
			if (bc.isSecond())
				s	+= "," + Integer.toString(bc.getSecond() + 1);
			s += ") ";
		}

		return s;
	}

	/**
	 * Transforms a bitfield with open/closed states in an int value to a boolean 
	 * array as it is used internaly.
	 * 
	 * @param pBarInt
	 * @return boolean[]
	 */
	public static boolean[] getBarsFromInt(int pBarInt)
	{
		boolean[] res = new boolean[9];

		for (int i = 0; i < 9; i++)
		{
			// Bit i of pBarInt maps to bar index i, e.g. 0b101 opens bars 0 and 2.
			res[i] = (pBarInt & (1L << i)) != 0;
		}

		return res;
	}
	
	/**
	 * Calculates all combinations of one or two bars for a given sum.
	 * 
	 * @param pBars
	 *            boolean array big as the game. true -> open, false -> closed
	 * @param pSum
	 *            the sum to combine, even or uneven
	 * @return ArrayList of BarCombination objects
	 */
	public static ArrayList<BarCombination> getCombinations(boolean[] pBars, int pSum)
	{
		ArrayList<BarCombination> combinations = new ArrayList<BarCombination>();
		// pSum must be at least 1, or pBars[pSum - 1] reads index -1 and throws.
		if (pSum <= 9 && pBars[pSum - 1])
		{
			combinations.add(new BarCombination(pSum - 1));
		}
		// Pairs (i+1, pSum-i-1) are tried with the smaller value first, so each pair appears once.
		// For sum 7 this tries 1+6 and 2+5 only, because (7-1)/2 is 3 and 3+4 is never reached.
		for (int i = 0; i < (pSum - 1) / 2; i++)
		{
			if (pSum - (i + 1) <= 9 && pBars[i] && pBars[pSum - 1 - i - 1] &&
					i != pSum - 1 - i - 1)
			{
				combinations.add(new BarCombination(i, pSum - 1 - i - 1));
			}
		}
		return combinations;
	}

}
