package com.obrivio.structures;

/**
 * A swiped card. expDate is YYMM as on the stripe (callers turn "1603" into "03" + "20" + "16").
 */
public class CreditCard
{
	public String number;
	public String name;
	public String expDate;
	public String track1;
	public String track2;

	public interface CCListener
	{
		public void gotCCSwipe(CreditCard cc);
	}

	/**
	 * Fills number, name and expDate from track 1, "%B" + number + "^" + SURNAME/FIRST + "^" + YYMM +
	 * service code and discretionary data + "?". The '/' in the name becomes a space, as MSRCardData does.
	 * Fields that are not there are left as they were.
	 */
	public void setDataFromTrack1()
	{
		if (track1 == null)
		{
			return;
		}
		String data = track1;
		if (data.startsWith("%"))
		{
			data = data.substring(1);
		}
		if (data.startsWith("B") || data.startsWith("b"))
		{
			data = data.substring(1);
		}
		String[] fields = data.split("\\^");
		if (fields.length < 3)
		{
			return;
		}
		number = fields[0].trim();
		name = fields[1].replace('/', ' ').trim();
		if (fields[2].length() >= 4)
		{
			expDate = fields[2].substring(0, 4);
		}
	}
}
