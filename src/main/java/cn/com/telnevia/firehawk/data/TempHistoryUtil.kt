/*
 * Keeps live temperature histories in memory for each device, one HistoryData per probe in
 * recordMap, and feeds them from DeviceData updates. While a device is cooking, updateHistoryData
 * refreshes each record's current temps and, for records with status 1, adds trend points every 10
 * seconds and fills gaps with -999.9. Records with 60 or more points are written to the database
 * on background threads. historyList holds records loaded from the database, and its positions
 * count back from the end. Notes go to selectedHistory or latestHistory, and the TrendListener is
 * told when trend data changes.
 */
package cn.com.telnevia.firehawk.data

import cn.com.telnevia.firehawk.app.AppContext
import cn.com.telnevia.firehawk.myutils.AppLogger
import cn.com.telnevia.firehawk.sql.data.DeviceData
import history.HistoryData
import java.util.Date
import kotlin.concurrent.thread

object TempHistoryUtil {
    /**
     * loadDeviceHistory sets this to true and setLoading changes it; the loader thread never
     * clears it.
     */
    private var loading = false
    /**
     * Set by selectHistory and moved by onCookingStart when its record is replaced;
     * getHistoryByProIndex, and so addNoteAt, dereference it with !!, so selectHistory must run
     * first.
     */
    private var selectedHistory: HistoryData? = null
    private var latestHistory: HistoryData? = null
    private var listener: TrendListener? = null
    /**
     * Filled on a background thread by loadDeviceHistory; setLatestByIndex and deleteHistoryAt
     * count positions from the end of this list.
     */
    val historyList = ArrayList<HistoryData>()
    // key:device id\\value:list of history
    private val recordMap = LinkedHashMap<String, ArrayList<HistoryData>>()

    /**
     * Both lookups search the selected device's records by probe index, and the save only writes
     * once the record holds 60 or more points.
     */
    fun addNoteAt(note: String, index: Int) {
        getHistoryByProIndex(index).addNote(note)
        saveHistory(getHistoryByProIndex(index))
    }

    /**
     * Once the entry is gone, the next cooking update for this device rebuilds its records through
     * buildHistory.
     */
    fun removeDevice(deviceDataId: String) {
        if (recordMap.containsKey(deviceDataId)) {
            recordMap.remove(deviceDataId)
        }
    }

    /**
     * index counts back from the newest end: with 5 loaded records, index 0 picks historyList[4]
     * and index 4 picks historyList[0].
     */
    fun setLatestByIndex(index: Int) {
        latestHistory = historyList[historyList.size - 1 - index]
    }

    /**
     * Unlike addNoteToSelected, this also hands the record to saveHistory, which writes it only if
     * it has 60 or more points.
     */
    fun addNoteToLatest(note: String) {
        if (latestHistory != null) {
            latestHistory!!.addNote(note)
            saveHistory(latestHistory!!)
        }
    }

    fun getLatestHistory(): HistoryData? {
        return latestHistory
    }

    fun getLatestDeviceId(): String? {
        return latestHistory?.deviceId
    }

    /**
     * Returns -1 when the device has no records; otherwise indexes the list by position, which
     * matches probe order as buildHistory lays it out, and a probeIndex past the list throws.
     */
    fun getItemStatus(deviceId: String, probeIndex: Int): Int {
        if (recordMap[deviceId] == null) {
            return -1
        }
        return recordMap[deviceId]!![probeIndex].status
    }

    /**
     * Changes only the in-memory record; no save is started here.
     */
    fun addNoteToSelected(note: String) {
        if (selectedHistory != null) {
            selectedHistory!!.addNote(note)
        }
    }

    fun clearSelected() {
        selectedHistory = null
    }

    /**
     * Creates one record per probe, and each one snapshots the names, modes, levels, target temps,
     * ids and current temps of all probes. The map entry is replaced when i is 0, so a rebuild
     * discards earlier records, and with probeCount 0 no entry is created.
     */
    fun buildHistory(deviceData: DeviceData) {
        for (i in 0..<deviceData.probeCount) {
            val curHistory = HistoryData()
            curHistory.setDeviceId(deviceData.deviceId)
            curHistory.setProIndex(i)
            // clone gives each record its own list, so later changes to the device's lists don't
            // reach the record.
            curHistory.setNames(deviceData.meatNames.clone() as ArrayList<String>)
            curHistory.setModes(deviceData.meatIndex.clone() as ArrayList<Int>)
            curHistory.setLevels(deviceData.meatRareIndex.clone() as ArrayList<Int>)
            curHistory.setTargetTemp(deviceData.meatTempSetting.clone() as ArrayList<String>)
            // Type-3 devices carry two temps per probe, so 3 probes give an array of 6 and
            // probeIds is read at indexes 0 to 5.
            curHistory.setTemps(DoubleArray(if (deviceData.getDeviceType() == 3) deviceData.getProbeCount() * 2 else deviceData.getProbeCount()))
            val proIds = ArrayList<Int>()
            for (j in 0..<curHistory.temps.size) {
                proIds.add(deviceData.probeIds[j])
                curHistory.temps[j] = deviceData.getDeviceTemps().get(j)
            }
            curHistory.setProbeIds(proIds)

            if (i == 0) {
                recordMap[deviceData.deviceId] = ArrayList()
            }
            val resultHis = recordMap[deviceData.deviceId]
            resultHis?.add(curHistory)
        }
    }

    /**
     * Records under 60 points are never written. The duplicate is taken on the calling thread
     * before the new thread starts, and it is what gets stored, while the size check compares
     * against the live record; the stored copy is looked up by device id, probe index and creation
     * time.
     */
    private fun saveHistory(
        historyData: HistoryData
    ) {
        if (historyData.history.size >= 60) {
            val waitToSaveData = historyData.duplicate()
            val db = AppContext.instance.getDb()
            val historyDao = db.historyDao()
            thread(start = true) {
                val dbHistory = historyDao.findHistory(
                    historyData.getDeviceId(),
                    historyData.getProIndex(),
                    historyData.getCreatedAt()
                )
                // Writes only when nothing is stored for this device, probe and start time, or the
                // stored copy has fewer points or another note.
                if (dbHistory == null || dbHistory.history.size < historyData.history.size ||
                    dbHistory.note != waitToSaveData.note) {
                    historyDao.addHistory(waitToSaveData)
                }
            }
        }
    }

    /**
     * While cooking, this refreshes the temps and adds trend points, then saves. When the device
     * is not cooking, it only refreshes current temps. A cooking device with no records gets them
     * built, without points on this call.
     */
    fun updateHistoryData(deviceData: DeviceData) {
        AppLogger.debug("updateHistoryData", "deviceData:$deviceData")
        if (deviceData.isCooking) {
            if (recordMap.containsKey(deviceData.deviceId)) {
                val history = recordMap[deviceData.deviceId]
                for (record in history!!) {
                    // The temps array is rebuilt on every update, so its length follows the
                    // device's current type and probe count.
                    record.temps =
                        DoubleArray(if (deviceData.getDeviceType() == 3) deviceData.getProbeCount() * 2 else deviceData.getProbeCount())
                    for (i in 0..<record.temps.size) {
                        // Probe metadata is copied only for indexes inside probeIds, and only when
                        // the id or name changed, so a swapped probe relabels the record.
                        if (i < record.probeIds!!.size) {
                            if (record.probeIds!![i] != deviceData.probeIds[i] || record.names.get(i) != deviceData.meatNames[i]) {
                                record.probeIds[i] = deviceData.probeIds[i]
                                record.names[i] = deviceData.meatNames[i]
                                record.modes[i] = deviceData.meatIndex[i]
                                record.levels[i] = deviceData.meatRareIndex[i]
                            }
                        }
                        record.temps[i] = deviceData.getDeviceTemps().get(i)
                    }
                    // status 1: one point is expected every 10 seconds since the record was created
                    if (record.getStatus() == 1) {
                        val createTime = record.getCreatedAt().time
                        val curDate = Date().time
                        // Worked example: a record created 95 s ago with 6 points gives timePass
                        // 95 and ideaTime 50, so count is (95-50)/10 = 4 and three -999.9 points
                        // plus one real point are added, leaving 10 points.
                        val timePass = ((curDate - createTime) / 1000).toInt()
                        val ideaTime = (record.history.size - 1) * 10
                        if (timePass > ideaTime) {
                            // number of missing points
                            val count = (timePass - ideaTime) / 10
                            // count is 0 when time has passed the last slot by less than 10 s,
                            // e.g. 55 s with 6 points; the last point is then updated in place
                            // instead of adding one.
                            if (count < 1) {
                                // update the last item with the current temps
                                val lastItem = record.history.last()
                                var hasDiff = false
                                // Two-value points come from type-3 devices and read device temps
                                // at proIndex*2 and proIndex*2+1. The first value is only ever
                                // raised, while the second follows any change.
                                if (lastItem!!.size > 1) {
                                    val rightTemp =
                                        deviceData.getDeviceTemps().get(record.getProIndex() * 2)
                                            .toDouble()
                                    val leftTemp =
                                        deviceData.getDeviceTemps()
                                            .get(record.getProIndex() * 2 + 1).toDouble()
                                    if (lastItem[0] < rightTemp) {
                                        hasDiff = true
                                        lastItem[0] = rightTemp
                                    }
                                    if (lastItem[1] != leftTemp) {
                                        hasDiff = true
                                        lastItem[1] = leftTemp
                                    }
                                } else {
                                    val curTemp =
                                        deviceData.getDeviceTemps().get(record.getProIndex())
                                            .toDouble()
                                    // A one-value point is only raised, so a falling temp within
                                    // the same 10 s slot leaves the higher reading.
                                    if (lastItem[0] < curTemp) {
                                        hasDiff = true
                                        lastItem[0] = curTemp
                                    }
                                }
                                // With nothing changed, the listener is not told and the loop goes
                                // on to the next record, but the save pass below still runs.
                                if (!hasDiff) {
                                    continue
                                }
                            } else {
                                // Only the newest slot gets real temps; e.g. count 3 adds -999.9,
                                // -999.9 and then the current reading.
                                for (i in 0..<count) {
                                    val subItem =
                                        DoubleArray(if (deviceData.getDeviceType() == 3) 2 else 1)
                                    if (i != count - 1) {
                                        // except the last point, set it -999.9 as invalid point
                                        for (l in subItem.indices) {
                                            subItem[l] = -999.9
                                        }
                                    } else {
                                        // if the last one, set it with real temps
                                        if (subItem.size > 1) {
                                            for (k in 0..1) {
                                                subItem[k] = deviceData.getDeviceTemps()
                                                    .get(record.getProIndex() * 2 + k).toDouble()
                                            }
                                        } else {
                                            subItem[0] =
                                                (deviceData.getDeviceTemps().get(record.getProIndex())
                                                    .toDouble())
                                        }
                                    }
                                    record.history.add(subItem)
                                }
                            }
                            if (listener != null) {
                                listener!!.trendChange()
                            }
                        }
                    }
                }
                // Every record whose status is not 0 goes to saveHistory, which writes only those
                // with 60 or more points.
                for (record in history) {
                    if (record.getStatus() != 0) {
                        saveHistory(record)
                    }
                }
            } else {
                buildHistory(deviceData)
            }
        } else {
            // When not cooking, only a device for which DeviceBounded.getDeviceById returns
            // non-null gets its current temps refreshed. No points are added and nothing is saved,
            // and the listener fires once if any temp changed.
            if (recordMap.containsKey(deviceData.deviceId)) {
                if (DeviceBounded.getDeviceById(deviceData.deviceId) != null) {
                    val hisItem = recordMap[deviceData.deviceId]
                    var hasChange = false
                    if (hisItem!!.size > 0) {
                        for (hisData: HistoryData in hisItem) {
                            for (i in 0..<hisData.getTemps().size) {
                                val temp =
                                    deviceData.getDeviceTemps().get(i).toDouble()
                                if (hisData.getTemps().get(i) != temp) {
                                    hasChange = true
                                    hisData.getTemps()[i] = temp
                                }
                            }
                        }
                    }
                    if (hasChange && listener != null) {
                        listener!!.trendChange()
                    }
                }
            }
        }
    }

    /**
     * historyList is cleared and refilled on a new thread, so callers may see it empty until the
     * query returns, and isLoading stays true until setLoading(false).
     */
    fun loadDeviceHistory(deviceId: String, proIndex: Int) {
        loading = true
        thread(start = true) {
            historyList.clear()
            historyList.addAll(AppContext.instance.getDb().historyDao().getHistories(deviceId, proIndex))
        }
    }

    /**
     * Positions count from the end, so [0, 2] over 4 records picks indexes 3 and 1. All records
     * are resolved before removal starts, so earlier removals can't shift later positions; removal
     * from historyList and the database then runs on a new thread.
     */
    fun deleteHistoryAt(positions: ArrayList<Int>) {
        if (positions.isNotEmpty()) {
            val deleteHistoryList: ArrayList<HistoryData> = ArrayList<HistoryData>()
            for (position in positions) {
                deleteHistoryList.add(historyList.get(historyList.size - 1 - position))
            }
            thread(start = true) {
                val db = AppContext.instance.getDb()
                val historyDao = db.historyDao()
                for (deleteHistory: HistoryData in deleteHistoryList) {
                    historyList.remove(deleteHistory)
                    historyDao.deleteHistory(deleteHistory)
                }
            }
        }
    }

    val isLoading: Boolean
        get() = loading

    fun setLoading(loading: Boolean) {
        TempHistoryUtil.loading = loading
    }

    /**
     * Only one listener is held; each call replaces the previous one.
     */
    fun setTrendListener(trendListener: TrendListener) {
        listener = trendListener
    }

    /**
     * Saves the probe's current record, then replaces it with a new record that starts now with
     * status 1. The new record holds the device's current names, modes, levels and target temps
     * and the old record's note. The device must already have records, or the !! throws.
     */
    fun onCookingStart(curDeviceData: DeviceData, proIndex: Int) {
        if (curDeviceData.isCooking) {
            AppLogger.debug("startCooking", "curDeviceData:$curDeviceData  proIndex:$proIndex")
            val deviceHistory = recordMap[curDeviceData.deviceId]
            for (item in deviceHistory!!) {
                if (item.proIndex == proIndex) {
                    saveHistory(item)
                    // duplicate
                    val curItemData = item.duplicate()
                    curItemData.names = curDeviceData.meatNames.clone() as ArrayList<String>
                    curItemData.modes = curDeviceData.meatIndex.clone() as ArrayList<Int>
                    curItemData.levels = curDeviceData.meatRareIndex.clone() as ArrayList<Int>
                    curItemData.targetTemp = curDeviceData.meatTempSetting.clone() as ArrayList<String>
                    curItemData.temps =
                        DoubleArray(if (curDeviceData.getDeviceType() == 3) curDeviceData.getProbeCount() * 2 else curDeviceData.getProbeCount())
                    val proIds = ArrayList<Int>()
                    for (j in 0..<curItemData.temps.size) {
                        proIds.add(curDeviceData.probeIds[j])
                        curItemData.temps[j] = curDeviceData.getDeviceTemps().get(j)
                    }
                    curItemData.setProbeIds(proIds)
                    // The first point holds only this probe's temps: for type 3 with proIndex 1 it
                    // reads device temps 2 and 3, otherwise the single temp at proIndex.
                    val temps =
                        DoubleArray(if (curDeviceData.getDeviceType() == 3) 2 else 1)
                    if (temps.size > 1) {
                        for (i in temps.indices) {
                            temps[i] =
                                (curDeviceData.getDeviceTemps()
                                    .get(curItemData.proIndex * 2 + i).toDouble())
                        }
                    } else {
                        temps[0] = curDeviceData.getDeviceTemps().get(proIndex)
                    }
                    val resultHis = recordMap[item.getDeviceId()]
                    // Assumes list position equals proIndex, as buildHistory lays the list out. A
                    // selection of the replaced record moves to the new one.
                    val newItem = copyHistory(curItemData, temps)
                    if (selectedHistory === item) selectedHistory = newItem
                    resultHis?.set(proIndex, newItem)
                    // Only the first record with this probe index is replaced.
                    break
                }
            }
        }
    }

    /**
     * The new record starts now with status 1 and one point, the probe's own temps.
     */
    private fun copyHistory(item: HistoryData, temps: DoubleArray): HistoryData {
        return HistoryData(
            item.getDeviceId(), item.getProIndex(), item.getNames(),
            item.getModes(), item.getLevels(), item.getTemps(),
            Date(), item.getProbeIds(), arrayListOf(
                temps
            ), item.getNote(), 1
        ).also { it.targetTemp = item.targetTemp }
    }

    /**
     * Status codes set here are 2 for alarm, 1 for warning and 0 for normal. updateHistoryData
     * adds points only for status 1 and skips status 0 in its save pass. Lists are indexed by
     * position, and out-of-range indexes are ignored.
     */
    fun markAlarm(deviceId: String, proIndex: Int) {
        val item = recordMap[deviceId]
        if (item != null && proIndex < item.size) {
            item.get(proIndex).setStatus(2)
        }
    }

    fun markWarning(deviceId: String, proIndex: Int) {
        val item = recordMap[deviceId]
        if (item != null && proIndex < item.size) {
            item.get(proIndex).setStatus(1)
        }
    }

    /**
     * The save happens here because updateHistoryData's save pass skips records with status 0.
     */
    fun markNormal(deviceId: String, proIndex: Int) {
        val item = recordMap[deviceId]
        if (item != null && proIndex < item.size) {
            item.get(proIndex).setStatus(0)
            saveHistory(item.get(proIndex))
        }
    }

    /**
     * Hands every record of every device to saveHistory; only those with 60 or more points are
     * written, each on its own thread.
     */
    fun saveAllHistory() {
        val iterator: Iterator<MutableMap.MutableEntry<String, ArrayList<HistoryData>>> =
            recordMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry: MutableMap.MutableEntry<String, ArrayList<HistoryData>> =
                iterator.next()
            val values = entry.value
            for (history in values) {
                saveHistory(history)
            }
        }
    }

    /**
     * Builds the device's records if they are missing, then points selectedHistory at the record
     * for this probe; if none matches, the earlier selection stays.
     */
    fun selectHistory(device: DeviceData, proIndex: Int) {
        if (!recordMap.containsKey(device.deviceId)) {
            buildHistory(device)
        }
        val deviceHistory = recordMap[device.deviceId]
        for (history in deviceHistory!!) {
            if (history.proIndex == proIndex) {
                selectedHistory = history
                break
            }
        }
    }

    /**
     * Searches only the selected device's records and throws if nothing is selected. With no
     * match, it returns a new HistoryData that is not held in recordMap.
     */
    fun getHistoryByProIndex(index: Int): HistoryData {
        val deviceHistory = recordMap[selectedHistory!!.deviceId]
        for (history in deviceHistory!!) {
            if (history.proIndex == index) {
                return history
            }
        }
        return HistoryData()
    }

    /**
     * Called from updateHistoryData, on the calling thread, after trend points change during
     * cooking or current temps change while idle.
     */
    interface TrendListener {
        fun trendChange()
    }
}
