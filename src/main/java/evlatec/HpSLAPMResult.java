/*
 * Pulls values out of the enclosure's text replies, where a label marks the start of a value and a
 * carriage return ends the line. getResult returns the text after a label, and getBladePower takes
 * one column from the second-to-last line.
 */
package evlatec;

public class HpSLAPMResult {
		
	/**
	 * Both parsers treat a carriage return as the end of a line.
	 */
	public static final String END = "\r";
	
	public static final String SPACE = " ";

	/*-------------------------Basic Infomation-------------------------*/	
	public static final String UUID = "UUID:";
	
	public static final String DEVICE_MODEL = "Mach type/model:";

	public static final String SERIAL_NUMBER = "Mach serial number:";

	public static final String bladeSlotsID = "Blade slots:";
	
	/*-------------------------End Basic Infomation-------------------------*/	
	
	/*-------------------------Power-------------------------*/	
	public static final String ENCLOSURE_POWER_INFO = "Avg Pwr";
	public static final String BladeName ="Name: ";
	public static final String BladePowerOn= "On";
	public static final String BladePowerOff= "Off";
	
	/*-------------------------End Power-------------------------*/	
	
	
	//根据字串获取实际的结果
	public String getResult(String base, String compare)
	{
		String result = "";
		// A null base or a missing label returns "".
		if(base != null && base.contains(compare))
		{
			int index = base.indexOf(compare);
			String temp = base.substring(index);
			index = temp.indexOf(END);
			// If no carriage return follows (index -1) or the value is empty, the result stays "".
			// Example: base "UUID: abc\r" gives temp "UUID: abc\r", where \r is at 9 > 5, so
			// substring(5, 9) " abc" trims to "abc".
			if(index > compare.length())
				result = temp.substring(compare.length(), index);
			result = result.trim();
		}
		return result;
	}
	
	public String getBladePower(String base)
	{
		String result = "";
		int tempIndex = 2;
		// Replies without "Avg Pwr" give "".
		if(!base.contains(ENCLOSURE_POWER_INFO))
			return result;
		String[] sResults = base.split(END);
		// Expects at least two lines, with the wanted value as the third run-of-spaces-separated
		// field (index 2) of the second-to-last line; a leading space makes field 0 empty and
		// shifts the count.
		String sTemp = sResults[sResults.length-2];
		String[] sT= sTemp.split(" +");
		result =sT[tempIndex];
		return result;
	}
	
}
