/*
 * Parses a magnetic-stripe track 1 string into card number, holder name, expiry date and leftover
 * discretionary data. The constructor cuts each field off the front of a working copy as it reads
 * it. Format problems are logged and leave that field empty instead of throwing. For null input
 * the caught exception leaves the text empty, so all four fields end up as empty strings.
 */
package com.obrivio.TwoTech;

import android.util.Log;

public class MSRCardData 
{	
	public String mName;
	private String mNumber;
	public String mExpDate;
	private String mRawTrack;

	public MSRCardData(String track1data)
	{
		String trackData1="";
		try
		{
			// Keeps only what follows the last "%" and drops the "%" itself. With no "%",
			// lastIndexOf gives -1, so the whole string is kept.
			trackData1 = track1data.substring(track1data.lastIndexOf("%")+1);
		}
		catch(NullPointerException npe)
		{
			Log.e("mVMDT","Exception Null Pointer"+ npe);
		}
		 int  nTempInt;
		 String strTemp;
		 String number="";
		 String name="";
		 String expDate="";
		 String workingData=trackData1;
		 
		if(!trackData1.startsWith("%B") && !trackData1.startsWith("%5B") && !trackData1.startsWith("B"))
		{
			Log.e("mVMDT","Doesnt start with %5B or %B");	
		}
		else
		{
			workingData=workingData.substring(workingData.indexOf("B")+1);
			// replace removes every later "%B" and "%5B", not just a leading one.
			workingData=workingData.replace("%B", "");
			workingData=workingData.replace("%5B", "");
		}
		
		if(!trackData1.endsWith("?"))
		{
			Log.e("mVMDT","invalid format ends with ?");
		}
		
		// card number up to the first ^
		nTempInt = workingData.indexOf("^");
		if (nTempInt==-1)
			Log.e("mVMDT","Invalid format, no ^ in track1");
		else {
		   	strTemp = workingData.substring(0,nTempInt);
	      number=strTemp; 
	      workingData=workingData.replace(strTemp+"^","");
	   }

		// card holder name up to the next ^
		nTempInt = workingData.indexOf("^");
		if (nTempInt==-1)
			Log.e("mVMDT", "Invalid format, no ^ in track1");
		else 
	   {
			strTemp = workingData.substring(0,nTempInt);
			workingData=workingData.replace(strTemp+"^","");
			name=strTemp.replace("/", " ");  
	   }

	 	// expiration date YYMM, turned into MM20YY
		if (workingData.length()<4)
			Log.e("mVMDT", "Invalid format, no expiry date in track1");
		else
	   {
	 	 strTemp = workingData.substring(0,4);
	 	 // Swaps YYMM to MMYY. For example, "2512" becomes "1225", giving month "12", year "25"
	 	 // and expDate "122025".
	 	 strTemp=strTemp.substring(2)+strTemp.substring(0,2);
	     
	     String newYearExp = strTemp.substring(2);
	     String newMonthExp = strTemp.substring(0,2);
	     expDate=String.format("%s20%s", newMonthExp,newYearExp);
	     workingData=workingData.substring(4);

	 	 // three digit service code
	 	 strTemp = workingData.substring(0,Math.min(3,workingData.length()));
	     workingData=workingData.substring(strTemp.length());
	   }

	     //And rest is the discretionary data
	     this.mName=name;
	     this.mNumber=number;
	     this.mExpDate=expDate;
	     // Whatever follows the service code, including the trailing "?" when present.
	     this.mRawTrack=workingData;

	}

	public String getNumber()
	{
		return mNumber;
	}

	public String getmRawTrack()
	{
		return mRawTrack;	
	}

	public boolean ClearData(){
		mName="";
		mNumber="";
		mExpDate="";
		mRawTrack="";
		return true;
	}
}
