package cn.com.telnevia.firehawk.sql;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import cn.com.telnevia.firehawk.sql.data.DeviceData;
import history.HistoryData;
import settings.SettingState;

/** The app's database, "firehawk": bound devices, settings and recordings. */
@Database(entities = {DeviceData.class, SettingState.class, HistoryData.class}, version = 6, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    public abstract DeviceDao deviceDao();

    public abstract SettingDao settingDao();

    public abstract HistoryDao historyDao();
}
