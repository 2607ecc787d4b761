package com.obrivio.structures;

import com.obrivio.utilities.Utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Parses the INI text of the server's Config: "[Section]" lines start a section, "key=value" lines
 * (split at the first '=', both sides trimmed) fill it. Blank lines and lines starting with ';' or '#'
 * are skipped; keys before the first section go to section "". Section and key names match without
 * regard to case, as in Windows INI files; a key given twice keeps its last value.
 */
public class IniParser
{
	private final Map<String, Map<String, String>> sections = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);

	public IniParser(String text)
	{
		Map<String, String> section = section("");
		for (String line : text.split("\r?\n|\r"))
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
			{
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]"))
			{
				section = section(line.substring(1, line.length() - 1).trim());
			}
			else if (line.indexOf('=') > 0)
			{
				int eq = line.indexOf('=');
				section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	private Map<String, String> section(String name)
	{
		Map<String, String> s = sections.get(name);
		if (s == null)
		{
			s = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			sections.put(name, s);
		}
		return s;
	}

	/**
	 * @return the value, or null when the section or key is absent
	 */
	public String Get(String Section, String Key)
	{
		Map<String, String> s = sections.get(Section);
		return s == null ? null : s.get(Key);
	}

	public String Get(String Section, String Key, String Default)
	{
		String value = Get(Section, Key);
		return value == null ? Default : value;
	}

	/**
	 * @return the value as an int, or Default when absent or not a whole number
	 */
	public int GetInt(String Section, String Key, int Default)
	{
		return Utils.StringToInt(Get(Section, Key), Default);
	}

	public double GetDouble(String Section, String Key, double Default)
	{
		try
		{
			return Double.parseDouble(Get(Section, Key));
		}
		catch (Exception e)
		{
			return Default;
		}
	}
}
