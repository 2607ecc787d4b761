/*
 * Replacement for the Datecs SDK's FinancialCard (the SDK cannot be had): the card holder's name,
 * number and expiry read from the magnetic tracks that IPCPrinter.getCardInfo passes,
 * track 1 "%B" number "^" SURNAME/FIRST "^" YYMM ... "?" and track 2 ";" number "=" YYMM ... "?".
 * Track 1 is used when it holds the fields, else track 2; the name is only on track 1.
 */
package com.datecs.api.card;

public class FinancialCard {
	private String name;
	private String number;
	private int expiryMonth;
	private int expiryYear;

	public FinancialCard(String track1, String track2) {
		String[] fields = track1 == null ? new String[0] : track1.replaceFirst("^%?[Bb]?", "").split("\\^");
		if (fields.length >= 3 && fields[2].length() >= 4) {
			number = fields[0].trim();
			name = fields[1].replace('/', ' ').trim();
			setExpiry(fields[2]);
		} else if (track2 != null && track2.indexOf('=') > 0) {
			int sep = track2.indexOf('=');
			number = track2.substring(track2.startsWith(";") ? 1 : 0, sep);
			setExpiry(track2.substring(sep + 1));
		}
	}

	// YYMM
	private void setExpiry(String yymm) {
		expiryYear = Integer.parseInt(yymm.substring(0, 2));
		expiryMonth = Integer.parseInt(yymm.substring(2, 4));
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public int getExpiryMonth() {
		return expiryMonth;
	}

	public int getExpiryYear() {
		return expiryYear;
	}
}
