/*
 * Stand-in for StructConfigParameters of IDTech's UniMag SDK (the reader is a device; the SDK cannot
 * be had): the audio settings of one reader, as plain values, with only the getters and setters
 * com.obrivio.structures.UnimagSupport uses for its swiper_profile.xml.
 */
package IDTech.MSR.XMLManager;

/**
 * Holds one reader's audio settings as plain fields, each read and written through its own getter
 * and setter with no range checks or conversion, so a value set comes back unchanged and a field
 * never set reads as zero.
 */
public class StructConfigParameters {
	private short directionOutputWave, low, high, lowLow, highHigh;
	private short highThreshold, lowThreshold, min, max, preAmbleFactor;
	private int frequenceInput, frequenceOutput, recordBufferSize, recordReadBufferSize, waveDirection, baudRate;
	private double deviceApmBase;

	public short getDirectionOutputWave() { return directionOutputWave; }
	public void setDirectionOutputWave(short v) { directionOutputWave = v; }
	public short get_Low() { return low; }
	public void set_Low(short v) { low = v; }
	public short get_High() { return high; }
	public void set_High(short v) { high = v; }
	public short get__Low() { return lowLow; }
	public void set__Low(short v) { lowLow = v; }
	public short get__High() { return highHigh; }
	public void set__High(short v) { highHigh = v; }
	public short gethighThreshold() { return highThreshold; }
	public void sethighThreshold(short v) { highThreshold = v; }
	public short getlowThreshold() { return lowThreshold; }
	public void setlowThreshold(short v) { lowThreshold = v; }
	public short getMin() { return min; }
	public void setMin(short v) { min = v; }
	public short getMax() { return max; }
	public void setMax(short v) { max = v; }
	public short getPreAmbleFactor() { return preAmbleFactor; }
	public void setPreAmbleFactor(short v) { preAmbleFactor = v; }
	public int getFrequenceInput() { return frequenceInput; }
	public void setFrequenceInput(int v) { frequenceInput = v; }
	public int getFrequenceOutput() { return frequenceOutput; }
	public void setFrequenceOutput(int v) { frequenceOutput = v; }
	public int getRecordBufferSize() { return recordBufferSize; }
	public void setRecordBufferSize(int v) { recordBufferSize = v; }
	public int getRecordReadBufferSize() { return recordReadBufferSize; }
	public void setRecordReadBufferSize(int v) { recordReadBufferSize = v; }
	public int getWaveDirection() { return waveDirection; }
	public void setWaveDirection(int v) { waveDirection = v; }
	public int getBaudRate() { return baudRate; }
	public void setBaudRate(int v) { baudRate = v; }
	public double getdevice_Apm_Base() { return deviceApmBase; }
	public void setdevice_Apm_Base(double v) { deviceApmBase = v; }
}
