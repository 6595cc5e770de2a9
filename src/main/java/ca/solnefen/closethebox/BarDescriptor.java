/*
 * Pairs a bar index with its state, true for open and false for closed, as recorded by
 * BarsImageView.repaintBars.
 */
package ca.solnefen.closethebox;

public class BarDescriptor
{
	int mBarNumber = 0;
	boolean mBarState = true;

	public BarDescriptor(int pBarNumber, boolean pBarState)
	{
		this.mBarNumber = pBarNumber;
		this.mBarState = pBarState;
	}

	public int getBarNumber()
	{
		return mBarNumber;
	}

	public boolean getBarState()
	{
		return mBarState;
	}
}
