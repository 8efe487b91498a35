/*
 * Stores the chosen UI language as an index in private SharedPreferences and resolves it to a
 * Locale. init caches the first system locale, then refreshContext builds a context configured for
 * the resolved locale and makes that locale the JVM default. Index 0 follows the cached system
 * locale, and 1 to 5 pick fixed languages.
 */
package cn.com.telnevia.firehawk.myutils

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

class LocaleManageUtil(context: Context) {
    private val prefsName = "language_setting"
    private val selectKey = "language_select"

    /**
     * Stays English until detectSystemLocale runs, so index 0 resolves to English before init.
     */
    private var currentLocale = Locale.ENGLISH

    private var context = context

    private var prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * 获取当前语言索引
     */
    fun getLanguageIndex(): Int {
        return prefs.getInt(selectKey, 0)
    }

    private fun saveLanguageIndex(index: Int) {
        val editor = prefs.edit()
        editor.putInt(selectKey, index)
        editor.apply()
    }

    /**
     * 获取当前语言 Locale（从缓存）
     */
    fun getCurrentLocale(): Locale {
        return getCachedLocale()
    }

    /**
     * 初始化
     */
    fun init() {
        detectSystemLocale()
        refreshContext()
        applyConfiguration()
    }

    /**
     * 设置语言
     */
    fun setLanguage(index: Int) {
        // Only the saved index changes here. The held context and default Locale change when
        // refreshContext next resolves it.
        saveLanguageIndex(index)
        applyConfiguration()
    }

    /**
     * 系统监测
     */
    fun detectSystemLocale() {
        // The first entry of the system list is the user's top preferred language.
        setCachedLocale(LocaleList.getDefault()[0])
    }

    /**
     * 上下文刷新
     */
    fun refreshContext(): Context {
        val targetLocale = resolveLocale()
        context = createLocalizedContext(targetLocale)
        return context
    }

    private fun createLocalizedContext(locale: Locale): Context {
        Locale.setDefault(locale)
        // Builds on the held context, which after the first refresh is itself a localized one.
        val applicationContext = context
        val config = Configuration(applicationContext.resources.configuration)
        config.setLocale(locale)
        return applicationContext.createConfigurationContext(config)
    }

    /**
     * 根据保存的语言索引解析 Locale
     */
    private fun resolveLocale(): Locale {
        AppLogger.debugLong("Locale", "index:"+getLanguageIndex())
        // For example, index 2 gives Spanish. An unknown index such as 9 returns the JVM default,
        // which is whatever refreshContext last set.
        return when (getLanguageIndex()) {
            0 -> getCurrentLocale()
            1 -> Locale.ENGLISH
            2 -> Locale("es")
            3 -> Locale.GERMAN
            4 -> Locale.FRENCH
            5 -> Locale.ITALIAN
            else -> Locale.getDefault()
        }
    }

    /**
     * 获取（从内存缓存）
     */
    private fun getCachedLocale(): Locale {
        return currentLocale
    }

    /**
     * 设置（缓存到内存）
     */
    private fun setCachedLocale(locale: Locale) {
        currentLocale = locale
    }


    /**
     * 应用配置
     */
    private fun applyConfiguration() {
        val resources = context.resources
        val config = Configuration(resources.configuration)
        val targetLocale: Locale = resolveLocale()
        config.setLocale(targetLocale)
        context.createConfigurationContext(config)
    }
}
