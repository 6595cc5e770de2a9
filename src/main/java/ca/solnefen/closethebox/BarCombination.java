package ca.solnefen.closethebox;

/**
 * Holds one or two bar indices that together make up a possible sum. It is
 * used by the class BarCombinator.
 * 
 */
public class BarCombination
{

	private int mMinValue = 0;
	private int mMaxValue = 8;

	private boolean mSecond = false;

	private int mV1 = -1;
	private int mV2 = -1;

	/**
	 * Indices outside 0..8 leave mV1 at -1, which isValid() reports as invalid.
	 */
	public BarCombination(int pV1)
	{
		if (pV1 < mMinValue || pV1 > mMaxValue)
		{
			return;
		}
		mV1 = pV1;
		mV2 = -1;
		mSecond = false;
	}

	/**
	 * If either index is out of range, nothing is stored and the combination stays invalid with
	 * mSecond false.
	 */
	public BarCombination(int pV1, int pV2)
	{
		if (pV1 < mMinValue || pV1 > mMaxValue)
		{
			return;
		}
		if (pV2 < mMinValue || pV2 > mMaxValue)
		{
			return;
		}
		mV1 = pV1;
		mV2 = pV2;
		mSecond = true;
	}

	public boolean isValid()
	{
		return mV1 != -1;
	}

	public boolean isSecond()
	{
		return mSecond;
	}

	public int getFirst()
	{
		return mV1;
	}

	public int getSecond()
	{
		return mV2;
	}
}
