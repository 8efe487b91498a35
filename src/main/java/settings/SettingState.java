/*
 * Holds every app setting as one Room entity in table setting_data, plus meat icons kept only in
 * memory. Room builds instances through the no-argument constructor and the setters, since the
 * full constructor is marked @Ignore; that constructor is for code that puts together a complete
 * state at once. Getters hand out the stored lists themselves, so a change to a returned list
 * changes this state at once, and reaches the table only when the object is written again.
 */
package settings;

import android.graphics.drawable.Drawable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import java.util.ArrayList;

/** The app's settings: one row, read at start and rewritten whole on every change. */
@Entity(tableName = "setting_data")
public class SettingState {
    @PrimaryKey private int id = 1;
    /** Screen display mode: 0, 1 or 2. */
    private int index;
    /**
     * Lists are kept by reference in the constructor and in the setters, not copied, so callers
     * share them with this object.
     */
    private ArrayList<String> meatNames = new ArrayList<>();
    /** One entry per meat, several targets joined with "_", e.g. "60_63_71". */
    private ArrayList<String> meatTemps = new ArrayList<>();
    private ArrayList<String> donenessNames = new ArrayList<>();
    /** Loaded from resources at start, never stored. */
    @Ignore private ArrayList<Drawable> meatIcons = new ArrayList<>();
    private ArrayList<String> ringtoneTitles = new ArrayList<>();
    /** The chosen doneness of meats 1, 5, 6 and 9. */
    private ArrayList<Integer> meatRanges = new ArrayList<>();
    /**
     * Starts at 0, like every int column, when Room or the no-argument constructor creates the
     * object.
     */
    private int maxTemp;
    private int minTemp;
    private boolean celsius;
    /** Disconnect notice switch. */
    private boolean keepScreenOn;
    /** Pre-alarm level: the pre-alarm sounds this many times 5 degrees below the target. */
    private int ringtoneIndex;
    /** Booster (probe) alarm switch. */
    private boolean showNotification;
    /** Ringtone of each probe's alarm, as positions in ringtoneTitles. */
    private ArrayList<Integer> settingValues = new ArrayList<>();
    /** Attention tips switch. */
    private boolean autoConnect;
    /** Ringtone of the disconnect alarm. */
    private int settingValue;
    /** Value of the setting command sent to two-probe thermometers. */
    private int tempValue;
    /**
     * The column names here and on the next two fields differ from the field names, so queries on
     * the table must use ambient_alarm_switch, start_recording_switch and stop_recording_switch.
     */
    @ColumnInfo(name = "ambient_alarm_switch") private boolean alarmSound;
    /** Ask before starting a recording. */
    @ColumnInfo(name = "start_recording_switch") private boolean alarmVibration;
    /** Ask before stopping a recording. */
    @ColumnInfo(name = "stop_recording_switch") private boolean backgroundAlarm;
    /** Whether a newly bound device starts active. */
    private boolean defaultOn = true;

    /**
     * Room's constructor: fields keep their initializers, so id is 1, defaultOn is true, lists are
     * empty and all other fields are 0 or false until setters fill them.
     */
    public SettingState() {
    }

    /**
     * Sets every field but id and defaultOn, which keep 1 and true; it is the only constructor
     * that takes meatIcons, since Room never fills them.
     */
    @Ignore
    public SettingState(int index, ArrayList<String> meatNames, ArrayList<String> meatTemps,
                        ArrayList<String> donenessNames, ArrayList<Drawable> meatIcons,
                        ArrayList<String> ringtoneTitles, ArrayList<Integer> meatRanges, int maxTemp, int minTemp,
                        boolean celsius, boolean keepScreenOn, int ringtoneIndex, boolean showNotification,
                        ArrayList<Integer> settingValues, boolean autoConnect, int settingValue, int tempValue,
                        boolean alarmSound, boolean alarmVibration, boolean backgroundAlarm) {
        this.index = index;
        this.meatNames = meatNames;
        this.meatTemps = meatTemps;
        this.donenessNames = donenessNames;
        this.meatIcons = meatIcons;
        this.ringtoneTitles = ringtoneTitles;
        this.meatRanges = meatRanges;
        this.maxTemp = maxTemp;
        this.minTemp = minTemp;
        this.celsius = celsius;
        this.keepScreenOn = keepScreenOn;
        this.ringtoneIndex = ringtoneIndex;
        this.showNotification = showNotification;
        this.settingValues = settingValues;
        this.autoConnect = autoConnect;
        this.settingValue = settingValue;
        this.tempValue = tempValue;
        this.alarmSound = alarmSound;
        this.alarmVibration = alarmVibration;
        this.backgroundAlarm = backgroundAlarm;
    }

    /**
     * Room reaches the private fields only through these getter and setter pairs, matched to the
     * field names.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public ArrayList<String> getMeatNames() { return meatNames; }
    public void setMeatNames(ArrayList<String> meatNames) { this.meatNames = meatNames; }
    public ArrayList<String> getMeatTemps() { return meatTemps; }
    public void setMeatTemps(ArrayList<String> meatTemps) { this.meatTemps = meatTemps; }
    public ArrayList<String> getDonenessNames() { return donenessNames; }
    public void setDonenessNames(ArrayList<String> donenessNames) { this.donenessNames = donenessNames; }
    public ArrayList<Drawable> getMeatIcons() { return meatIcons; }
    public void setMeatIcons(ArrayList<Drawable> meatIcons) { this.meatIcons = meatIcons; }
    public ArrayList<String> getRingtoneTitles() { return ringtoneTitles; }
    public void setRingtoneTitles(ArrayList<String> ringtoneTitles) { this.ringtoneTitles = ringtoneTitles; }
    public ArrayList<Integer> getMeatRanges() { return meatRanges; }
    public void setMeatRanges(ArrayList<Integer> meatRanges) { this.meatRanges = meatRanges; }
    public int getMaxTemp() { return maxTemp; }
    public void setMaxTemp(int maxTemp) { this.maxTemp = maxTemp; }
    public int getMinTemp() { return minTemp; }
    public void setMinTemp(int minTemp) { this.minTemp = minTemp; }
    public boolean isCelsius() { return celsius; }
    public void setCelsius(boolean celsius) { this.celsius = celsius; }
    public boolean isKeepScreenOn() { return keepScreenOn; }
    public void setKeepScreenOn(boolean keepScreenOn) { this.keepScreenOn = keepScreenOn; }
    public int getRingtoneIndex() { return ringtoneIndex; }
    public void setRingtoneIndex(int ringtoneIndex) { this.ringtoneIndex = ringtoneIndex; }
    public boolean isShowNotification() { return showNotification; }
    public void setShowNotification(boolean showNotification) { this.showNotification = showNotification; }
    public ArrayList<Integer> getSettingValues() { return settingValues; }
    public void setSettingValues(ArrayList<Integer> settingValues) { this.settingValues = settingValues; }
    public boolean isAutoConnect() { return autoConnect; }
    public void setAutoConnect(boolean autoConnect) { this.autoConnect = autoConnect; }
    public int getSettingValue() { return settingValue; }
    public void setSettingValue(int settingValue) { this.settingValue = settingValue; }
    public int getTempValue() { return tempValue; }
    public void setTempValue(int tempValue) { this.tempValue = tempValue; }
    public boolean isAlarmSound() { return alarmSound; }
    public void setAlarmSound(boolean alarmSound) { this.alarmSound = alarmSound; }
    public boolean isAlarmVibration() { return alarmVibration; }
    public void setAlarmVibration(boolean alarmVibration) { this.alarmVibration = alarmVibration; }
    public boolean isBackgroundAlarm() { return backgroundAlarm; }
    public void setBackgroundAlarm(boolean backgroundAlarm) { this.backgroundAlarm = backgroundAlarm; }
    public boolean isDefaultOn() { return defaultOn; }
    public void setDefaultOn(boolean defaultOn) { this.defaultOn = defaultOn; }
}
