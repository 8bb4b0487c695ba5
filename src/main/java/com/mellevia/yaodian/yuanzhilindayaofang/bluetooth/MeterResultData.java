/*
 * Serializable holder for a finished measurement (heart-rate flag, low pressure, high pressure and
 * heart rate), built by TonzeHelper from an 08aab8 reply and handed to meterResultData.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.bluetooth;

import java.io.Serializable;

public class MeterResultData implements Serializable {
	private boolean hasHeartRate;
	private int lowPressure;
	private int highPressure;
	private int heartRate;

	public MeterResultData() {

	}

	/**
	 * Parameter order is low before high, while the reply carries high first, so callers must swap
	 * the two values.
	 */
	public MeterResultData(boolean hasHeartRate, int lowPressure,
			int highPressure, int heartRate) {
		this.hasHeartRate = hasHeartRate;
		this.lowPressure = lowPressure;
		this.highPressure = highPressure;
		this.heartRate = heartRate;
	}

	public boolean isHasHeartRate() {
		return hasHeartRate;
	}

	public void setHasHeartRate(boolean hasHeartRate) {
		this.hasHeartRate = hasHeartRate;
	}

	public int getLowPressure() {
		return lowPressure;
	}

	public void setLowPressure(int lowPressure) {
		this.lowPressure = lowPressure;
	}

	public int getHighPressure() {
		return highPressure;
	}

	public void setHighPressure(int highPressure) {
		this.highPressure = highPressure;
	}

	public int getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}
}
