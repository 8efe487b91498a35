package history;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * One probe's recording: a point every 10 seconds from createdAt, each point the probe's reading
 * (and its ambient reading on two-sensor probes), -999.9 where no reading came.
 */
@Entity(tableName = "history_data", primaryKeys = {"deviceId", "proIndex", "createdAt"})
public class HistoryData {
    @NonNull private String deviceId = "";
    private int proIndex;
    /** Per slot: meat name, meat index and doneness index at the start of the recording. */
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<Integer> modes = new ArrayList<>();
    private ArrayList<Integer> levels = new ArrayList<>();
    /** Per slot: the target ("--" for none, "min_max" for a range) when the recording started. */
    private ArrayList<String> targetTemp = new ArrayList<>();
    /** The device's current readings, one per slot. */
    private double[] temps = new double[0];
    @NonNull private Date createdAt = new Date();
    private ArrayList<Integer> probeIds = new ArrayList<>();
    private ArrayList<double[]> history = new ArrayList<>();
    private String note = "";
    /** 0 normal, 1 recording (warning), 2 alarm. */
    private int status;

    public HistoryData() {
    }

    @Ignore
    public HistoryData(@NonNull String deviceId, int proIndex, ArrayList<String> names, ArrayList<Integer> modes,
                       ArrayList<Integer> levels, double[] temps, @NonNull Date createdAt, ArrayList<Integer> probeIds,
                       ArrayList<double[]> history, String note, int status) {
        this.deviceId = deviceId;
        this.proIndex = proIndex;
        this.names = names;
        this.modes = modes;
        this.levels = levels;
        this.temps = temps;
        this.createdAt = createdAt;
        this.probeIds = probeIds;
        this.history = history;
        this.note = note;
        this.status = status;
    }

    /** A copy whose lists and points are its own, so the live record can go on growing. */
    public HistoryData duplicate() {
        ArrayList<double[]> points = new ArrayList<>();
        for (double[] point : history) {
            points.add(point.clone());
        }
        HistoryData copy = new HistoryData(deviceId, proIndex, new ArrayList<>(names), new ArrayList<>(modes),
                new ArrayList<>(levels), temps.clone(), createdAt, new ArrayList<>(probeIds), points, note, status);
        copy.targetTemp = new ArrayList<>(targetTemp);
        return copy;
    }

    public void addNote(String note) {
        this.note = note;
    }

    @NonNull
    @Override
    public String toString() {
        return "HistoryData{" + deviceId + " probe " + proIndex + " " + createdAt + " points=" + history.size()
                + " status=" + status + " temps=" + Arrays.toString(temps) + "}";
    }

    @NonNull public String getDeviceId() { return deviceId; }
    public void setDeviceId(@NonNull String deviceId) { this.deviceId = deviceId; }
    public int getProIndex() { return proIndex; }
    public void setProIndex(int proIndex) { this.proIndex = proIndex; }
    public ArrayList<String> getNames() { return names; }
    public void setNames(ArrayList<String> names) { this.names = names; }
    public ArrayList<Integer> getModes() { return modes; }
    public void setModes(ArrayList<Integer> modes) { this.modes = modes; }
    public ArrayList<Integer> getLevels() { return levels; }
    public void setLevels(ArrayList<Integer> levels) { this.levels = levels; }
    public ArrayList<String> getTargetTemp() { return targetTemp; }
    public void setTargetTemp(ArrayList<String> targetTemp) { this.targetTemp = targetTemp; }
    public double[] getTemps() { return temps; }
    public void setTemps(double[] temps) { this.temps = temps; }
    @NonNull public Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(@NonNull Date createdAt) { this.createdAt = createdAt; }
    public ArrayList<Integer> getProbeIds() { return probeIds; }
    public void setProbeIds(ArrayList<Integer> probeIds) { this.probeIds = probeIds; }
    public ArrayList<double[]> getHistory() { return history; }
    public void setHistory(ArrayList<double[]> history) { this.history = history; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
}
