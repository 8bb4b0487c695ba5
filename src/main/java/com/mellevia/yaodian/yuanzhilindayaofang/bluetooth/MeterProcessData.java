/*
 * Serializable holder for one live reading taken during a measurement, a heartbeat flag and a
 * pressure value, filled by TonzeHelper from an 06aab7 reply and passed to meterProcessData.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.bluetooth;

import java.io.Serializable;

public class MeterProcessData implements Serializable {
	private boolean hasHeartBeat;
	private int pressureValue;

	public MeterProcessData() {

	}

	public MeterProcessData(boolean hasHeartBeat, int pressureValue) {
		this.hasHeartBeat = hasHeartBeat;
		this.pressureValue = pressureValue;
	}

	public boolean isHasHeartBeat() {
		return hasHeartBeat;
	}

	public void setHasHeartBeat(boolean hasHeartBeat) {
		this.hasHeartBeat = hasHeartBeat;
	}

	public int getPressureValue() {
		return pressureValue;
	}

	public void setPressureValue(int pressureValue) {
		this.pressureValue = pressureValue;
	}

}
