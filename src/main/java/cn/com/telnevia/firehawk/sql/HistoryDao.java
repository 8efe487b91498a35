package cn.com.telnevia.firehawk.sql;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import history.HistoryData;
import java.util.Date;
import java.util.List;

@Dao
public interface HistoryDao {
    @Query("SELECT * FROM history_data WHERE deviceId = :deviceId AND proIndex = :proIndex AND createdAt = :createdAt")
    HistoryData findHistory(String deviceId, int proIndex, Date createdAt);

    /** Oldest first. */
    @Query("SELECT * FROM history_data WHERE deviceId = :deviceId AND proIndex = :proIndex ORDER BY createdAt")
    List<HistoryData> getHistories(String deviceId, int proIndex);

    /** Adds the recording or replaces the stored copy of it. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addHistory(HistoryData history);

    @Delete
    void deleteHistory(HistoryData history);
}
