package cn.com.telnevia.firehawk.sql;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import settings.SettingState;

@Dao
public interface SettingDao {
    /** The settings row, or null before the first save. */
    @Query("SELECT * FROM setting_data LIMIT 1")
    SettingState load();

    /** Writes the settings row, creating it on the first save. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void update(SettingState setting);
}
