/*
 * Names used to read an INI-style settings file. Sections holds section names and Keys holds key
 * names. Swipers lists the card swiper kinds, each with the text that represents it in the
 * settings.
 */
package com.obrivio.constants;

public class IniConstants {
	public class Sections{
		public static final String Hardware = "Hardware";
		public static final String Developer = "Developer";
		public static final String System = "System";
		public static final String GPS = "GPS";
	}
	
	/**
	 * The enum names and their setting text don't always match: DPP350 pairs with "DPP-350" and
	 * NO_SWIPER with "NONE". So converting a setting value to a constant can't rely on name() or
	 * valueOf() alone.
	 */
	public enum Swipers{
		DPP350,P25,USB,CARDIO, NO_SWIPER, UNIMAG;
		public static final String SWIPER_DPP = "DPP-350";
		/**
		 * The text "P25" sits under SWIPER_BB, not under a P25-named field.
		 */
		public static final String SWIPER_BB = "P25";
		public static final String SWIPER_UNIMAG = "UNIMAG";
		public static final String SWIPER_USB = "USB";
		public static final String SWIPER_CARDIO = "CARDIO";
		public static final String SWIPER_NONE = "NONE";
	}
	
	/**
	 * The string value, not the field name, is the key looked up in the file.
	 */
	public class Keys{
		public static final String Swiper = "Swiper";
		public static final String SwipeEnabled = "SwipeEnabled";
		public static final String MainURL = "MainURL";
		public static final String CurrentVersion = "CurrentVersion";
		/**
		 * The stored key is "NSSCAN", not the field name.
		 */
		public static final String UseNSSCAN = "NSSCAN";
		public static final String XMPPEncryption = "XMPPEncryption";
		public static final String XMPPServer = "XMPPServer";
		/**
		 * The stored key is "XMPPRefreshTime", without the trailing "r" of the field name.
		 */
		public static final String XMPPRefreshTimer = "XMPPRefreshTime";
		public static final String RefreshType = "RefreshType";
		public static final String GridRefreshFrequency = "GridRefreshFrequency";
		public static final String Required = "Required";
		public static final String UseLongLogFormat = "UseLongLogFormat";
		public static final String ShowConsoleMsg = "ShowConsoleMsg";
		public static final String ShowDevGroup = "ShowDevGroup";
		public static final String MaxVolume = "MaxVolume";
		public static final String DataUsageUploadTime = "DataUsageUploadTime";
		public static final String SpeedThresholdMsg = "SpeedThresholdMsg";
		public static final String SpeedThreshold = "SpeedThreshold";
		public static final String Grids = "Grids";
		public static final String DisableZoom = "DisableZoom";
		public static final String StartGPSWithoutLogin = "StartGPSWithoutLogin";
		public static final String GPSMaxUpdate = "GPSMaxUpdate";
		public static final String GPSUploadFrequency = "GPSUploadFrequency";
		public static final String VoiceRecognition = "VoiceRecognition";
		public static final String GPSUploadEndPoint = "GPSUploadEndPoint";
		public static final String UpdateLocation = "UpdateLocation";
		public static final String KeepAwake = "KeepAwake";
		public static final String ExchangeActionTimeout = "ExchangeActionTimeout";
	}
}
