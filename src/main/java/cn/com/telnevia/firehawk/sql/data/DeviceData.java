package cn.com.telnevia.firehawk.sql.data;

import android.bluetooth.BluetoothDevice;
import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import java.util.ArrayList;

/**
 * A bound thermometer: its settings (targets, meats, alarms, timers) and its live state (readings,
 * batteries, probe states). Per-slot lists hold two slots per probe, the probe at 2n and its
 * ambient sensor at 2n + 1; per-probe lists hold one entry per probe.
 */
@Entity(tableName = "device_data")
public class DeviceData {
    @PrimaryKey @NonNull @ColumnInfo(name = "device_id") private String deviceId = "";
    private int state;
    @NonNull @ColumnInfo(name = "device_name") private String deviceName = "TP960R";
    @Ignore private BluetoothDevice bluetoothDevice;
    private boolean enabled;
    private ArrayList<Integer> probeStates = new ArrayList<>();
    private int deviceType;
    private double version;
    private int probeCount;
    private ArrayList<Double> deviceTemps = new ArrayList<>();
    private int probeIndex;
    private int index;
    private int battery;
    private boolean active;
    private boolean sampling;
    private boolean cooking;
    private int mode;
    private ArrayList<Integer> timerSet = new ArrayList<>();
    private ArrayList<Integer> timerCounts = new ArrayList<>();
    private ArrayList<Integer> meatIndex = new ArrayList<>();
    private ArrayList<String> meatNames = new ArrayList<>();
    private ArrayList<String> meatTempSetting = new ArrayList<>();
    private ArrayList<Integer> meatRareIndex = new ArrayList<>();
    private ArrayList<Integer> probeIds = new ArrayList<>();
    private ArrayList<Integer> alarmIndexes = new ArrayList<>();
    private ArrayList<String> thresholdTexts = new ArrayList<>();
    private int unit;
    private ArrayList<Integer> alarmFlags = new ArrayList<>();
    private ArrayList<Integer> vibrationFlags = new ArrayList<>();
    private ArrayList<Integer> proBattery = new ArrayList<>();
    private ArrayList<Integer> leftTime = new ArrayList<>();
    private int timeUnit;
    private int retries;
    /** The name the user gave the device; empty shows the model's default name. */
    @NonNull @ColumnInfo(name = "device_show_name") private String name = "";
    @NonNull @ColumnInfo(name = "pro_charge_state") private String proChargeState = "";
    private boolean charging;
    private boolean complete;
    private boolean ready;
    private int code;
    private double temperature;
    private ArrayList<Integer> sensorTimes = new ArrayList<>();

    public DeviceData() {
    }

    @Ignore
    public DeviceData(@NonNull String deviceId, int state, @NonNull String deviceName, BluetoothDevice bluetoothDevice,
                      boolean enabled, ArrayList<Integer> probeStates, int deviceType, double version, int probeCount,
                      ArrayList<Double> deviceTemps, int probeIndex, int index, int battery, boolean active,
                      boolean sampling, boolean cooking, int mode, ArrayList<Integer> timerSet,
                      ArrayList<Integer> alarmIndexes, ArrayList<Integer> timerCounts, ArrayList<String> meatNames,
                      ArrayList<String> meatTempSetting, ArrayList<Integer> meatRareIndex, ArrayList<Integer> probeIds,
                      ArrayList<Integer> meatIndex, ArrayList<String> thresholdTexts, int unit,
                      ArrayList<Integer> alarmFlags, ArrayList<Integer> vibrationFlags, ArrayList<Integer> proBattery,
                      ArrayList<Integer> leftTime, int timeUnit, int retries) {
        this.deviceId = deviceId;
        this.state = state;
        this.deviceName = deviceName;
        this.bluetoothDevice = bluetoothDevice;
        this.enabled = enabled;
        this.probeStates = probeStates;
        this.deviceType = deviceType;
        this.version = version;
        this.probeCount = probeCount;
        this.deviceTemps = deviceTemps;
        this.probeIndex = probeIndex;
        this.index = index;
        this.battery = battery;
        this.active = active;
        this.sampling = sampling;
        this.cooking = cooking;
        this.mode = mode;
        this.timerSet = timerSet;
        this.timerCounts = timerCounts;
        this.meatIndex = meatIndex;
        this.meatNames = meatNames;
        this.meatTempSetting = meatTempSetting;
        this.meatRareIndex = meatRareIndex;
        this.probeIds = probeIds;
        this.alarmIndexes = alarmIndexes;
        this.thresholdTexts = thresholdTexts;
        this.unit = unit;
        this.alarmFlags = alarmFlags;
        this.vibrationFlags = vibrationFlags;
        this.proBattery = proBattery;
        this.leftTime = leftTime;
        this.timeUnit = timeUnit;
        this.retries = retries;
    }

    /** A copy with lists of its own, so later changes to either side do not reach the other. */
    public DeviceData copy() {
        DeviceData copy = new DeviceData();
        copy.deviceId = deviceId;
        copy.index = index;
        copy.updateFrom(this);
        return copy;
    }

    /** Takes every value of other but the identity (deviceId and list position). */
    public void updateFrom(DeviceData other) {
        state = other.state;
        deviceName = other.deviceName;
        bluetoothDevice = other.bluetoothDevice;
        enabled = other.enabled;
        probeStates = new ArrayList<>(other.probeStates);
        deviceType = other.deviceType;
        version = other.version;
        probeCount = other.probeCount;
        deviceTemps = new ArrayList<>(other.deviceTemps);
        probeIndex = other.probeIndex;
        battery = other.battery;
        active = other.active;
        sampling = other.sampling;
        cooking = other.cooking;
        mode = other.mode;
        timerSet = new ArrayList<>(other.timerSet);
        timerCounts = new ArrayList<>(other.timerCounts);
        meatIndex = new ArrayList<>(other.meatIndex);
        meatNames = new ArrayList<>(other.meatNames);
        meatTempSetting = new ArrayList<>(other.meatTempSetting);
        meatRareIndex = new ArrayList<>(other.meatRareIndex);
        probeIds = new ArrayList<>(other.probeIds);
        alarmIndexes = new ArrayList<>(other.alarmIndexes);
        thresholdTexts = new ArrayList<>(other.thresholdTexts);
        unit = other.unit;
        alarmFlags = new ArrayList<>(other.alarmFlags);
        vibrationFlags = new ArrayList<>(other.vibrationFlags);
        proBattery = new ArrayList<>(other.proBattery);
        leftTime = new ArrayList<>(other.leftTime);
        timeUnit = other.timeUnit;
        retries = other.retries;
        name = other.name;
        proChargeState = other.proChargeState;
        charging = other.charging;
        complete = other.complete;
        ready = other.ready;
        code = other.code;
        temperature = other.temperature;
        sensorTimes = new ArrayList<>(other.sensorTimes);
    }

    /** One device per address. */
    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceData && deviceId.equals(((DeviceData) o).deviceId);
    }

    @Override
    public int hashCode() {
        return deviceId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "DeviceData{" + deviceId + " " + deviceName + " '" + name + "' index=" + index + " state=" + state
                + " enabled=" + enabled + " temps=" + deviceTemps + " targets=" + meatTempSetting + "}";
    }

    @NonNull public String getDeviceId() { return deviceId; }
    public void setDeviceId(@NonNull String deviceId) { this.deviceId = deviceId; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    @NonNull public String getDeviceName() { return deviceName; }
    public void setDeviceName(@NonNull String deviceName) { this.deviceName = deviceName; }
    public BluetoothDevice getBluetoothDevice() { return bluetoothDevice; }
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) { this.bluetoothDevice = bluetoothDevice; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public ArrayList<Integer> getProbeStates() { return probeStates; }
    public void setProbeStates(ArrayList<Integer> probeStates) { this.probeStates = probeStates; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public double getVersion() { return version; }
    public void setVersion(double version) { this.version = version; }
    public int getProbeCount() { return probeCount; }
    public void setProbeCount(int probeCount) { this.probeCount = probeCount; }
    public ArrayList<Double> getDeviceTemps() { return deviceTemps; }
    public void setDeviceTemps(ArrayList<Double> deviceTemps) { this.deviceTemps = deviceTemps; }
    public int getProbeIndex() { return probeIndex; }
    public void setProbeIndex(int probeIndex) { this.probeIndex = probeIndex; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public int getBattery() { return battery; }
    public void setBattery(int battery) { this.battery = battery; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isSampling() { return sampling; }
    public void setSampling(boolean sampling) { this.sampling = sampling; }
    public boolean isCooking() { return cooking; }
    public void setCooking(boolean cooking) { this.cooking = cooking; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public ArrayList<Integer> getTimerSet() { return timerSet; }
    public void setTimerSet(ArrayList<Integer> timerSet) { this.timerSet = timerSet; }
    public ArrayList<Integer> getTimerCounts() { return timerCounts; }
    public void setTimerCounts(ArrayList<Integer> timerCounts) { this.timerCounts = timerCounts; }
    public ArrayList<Integer> getMeatIndex() { return meatIndex; }
    public void setMeatIndex(ArrayList<Integer> meatIndex) { this.meatIndex = meatIndex; }
    public ArrayList<String> getMeatNames() { return meatNames; }
    public void setMeatNames(ArrayList<String> meatNames) { this.meatNames = meatNames; }
    public ArrayList<String> getMeatTempSetting() { return meatTempSetting; }
    public void setMeatTempSetting(ArrayList<String> meatTempSetting) { this.meatTempSetting = meatTempSetting; }
    public ArrayList<Integer> getMeatRareIndex() { return meatRareIndex; }
    public void setMeatRareIndex(ArrayList<Integer> meatRareIndex) { this.meatRareIndex = meatRareIndex; }
    public ArrayList<Integer> getProbeIds() { return probeIds; }
    public void setProbeIds(ArrayList<Integer> probeIds) { this.probeIds = probeIds; }
    public ArrayList<Integer> getAlarmIndexes() { return alarmIndexes; }
    public void setAlarmIndexes(ArrayList<Integer> alarmIndexes) { this.alarmIndexes = alarmIndexes; }
    public ArrayList<String> getThresholdTexts() { return thresholdTexts; }
    public void setThresholdTexts(ArrayList<String> thresholdTexts) { this.thresholdTexts = thresholdTexts; }
    public int getUnit() { return unit; }
    public void setUnit(int unit) { this.unit = unit; }
    public ArrayList<Integer> getAlarmFlags() { return alarmFlags; }
    public void setAlarmFlags(ArrayList<Integer> alarmFlags) { this.alarmFlags = alarmFlags; }
    public ArrayList<Integer> getVibrationFlags() { return vibrationFlags; }
    public void setVibrationFlags(ArrayList<Integer> vibrationFlags) { this.vibrationFlags = vibrationFlags; }
    public ArrayList<Integer> getProBattery() { return proBattery; }
    public void setProBattery(ArrayList<Integer> proBattery) { this.proBattery = proBattery; }
    public ArrayList<Integer> getLeftTime() { return leftTime; }
    public void setLeftTime(ArrayList<Integer> leftTime) { this.leftTime = leftTime; }
    public int getTimeUnit() { return timeUnit; }
    public void setTimeUnit(int timeUnit) { this.timeUnit = timeUnit; }
    public int getRetries() { return retries; }
    public void setRetries(int retries) { this.retries = retries; }
    @NonNull public String getName() { return name; }
    public void setName(@NonNull String name) { this.name = name; }
    @NonNull public String getProChargeState() { return proChargeState; }
    public void setProChargeState(@NonNull String proChargeState) { this.proChargeState = proChargeState; }
    public boolean isCharging() { return charging; }
    public void setCharging(boolean charging) { this.charging = charging; }
    public boolean isComplete() { return complete; }
    public void setComplete(boolean complete) { this.complete = complete; }
    public boolean isReady() { return ready; }
    public void setReady(boolean ready) { this.ready = ready; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public double getTemperature() { return temperature; }
    public void setTemperature(double temperature) { this.temperature = temperature; }
    public ArrayList<Integer> getSensorTimes() { return sensorTimes; }
    public void setSensorTimes(ArrayList<Integer> sensorTimes) { this.sensorTimes = sensorTimes; }
}
