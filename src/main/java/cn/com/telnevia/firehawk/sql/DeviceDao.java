package cn.com.telnevia.firehawk.sql;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import cn.com.telnevia.firehawk.sql.data.DeviceData;
import java.util.List;

@Dao
public interface DeviceDao {
    @Query("SELECT * FROM device_data ORDER BY `index`")
    List<DeviceData> getAll();

    /** Adds the device or replaces the stored one with the same id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DeviceData device);

    @Delete
    void delete(DeviceData device);
}
