/*
 * Sets up ContextHolder and MMKVUtils as the app does at start. It checks that each
 * MmkvSettingsUtils getter returns its default when its key is absent and returns the saved value
 * after a save. It also checks that ContextHolder and the Blankj Utils hold the same application
 * instance.
 */
package com.qy.commonutils.mmkv

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.LanguageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's settings and shared context, set up as MainActivity's onCreate does. */
@RunWith(RobolectricTestRunner::class)
class MmkvSettingsUtilsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startLikeTheApp() {
        ContextHolder.setApplication(app)
        // MMKV must be initialised with the application before any get, save or remove.
        MMKVUtils.getInstance().init(app)
    }

    @Test
    fun settingsRoundTripWithTheirDefaults() {
        // These keys are removed first so the defaults are seen even if an earlier test in the
        // same process stored values under them.
        for (key in listOf("TRANSLATOR_FROM_LANGUAGE", "TRANSLATOR_TO_LANGUAGE", "UPGRADE_MAC_ADDRESS", "FTP_PORT", "SELECT_UPGRADE")) {
            MMKVUtils.getInstance().remove(key)
        }
        assertEquals("zh-CN", MmkvSettingsUtils.getTranslatorFromLanguage())
        assertEquals("en", MmkvSettingsUtils.getTranslatorToLanguage())
        assertEquals("FF:FF:FF:FF:FF:FF", MmkvSettingsUtils.getUpgradeMacAddress())
        assertEquals(21, MmkvSettingsUtils.getFTPPort())
        assertFalse(MmkvSettingsUtils.getSelectedUpgrade())

        // saveIsBind returns a Boolean result of the write, expected to be true here.
        assertTrue(MmkvSettingsUtils.saveIsBind(true))
        MmkvSettingsUtils.saveMacAddress("AA:BB:CC:DD:EE:FF")
        MmkvSettingsUtils.saveFirmwareVersion("1.2.3")
        MmkvSettingsUtils.saveEnableOfflineAS(true)
        MmkvSettingsUtils.saveTranslatorFromLanguage("ja")
        MmkvSettingsUtils.saveFTPPort(2121)
        MmkvSettingsUtils.saveSelectedUpgrade(true)
        assertTrue(MmkvSettingsUtils.getIsBind())
        assertEquals("AA:BB:CC:DD:EE:FF", MmkvSettingsUtils.getMacAddress())
        assertEquals("1.2.3", MmkvSettingsUtils.getFirmwareVersion())
        assertTrue(MmkvSettingsUtils.getEnableOfflineAS())
        assertEquals("ja", MmkvSettingsUtils.getTranslatorFromLanguage())
        assertEquals(2121, MmkvSettingsUtils.getFTPPort())
        assertTrue(MmkvSettingsUtils.getSelectedUpgrade())
        // The storage-mode flag MainActivity reads, with its default.
        MMKVUtils.getInstance().remove("gpt_storage_mode_timeline")
        // getValue returns the given default while the key is absent; once the key is written, it
        // returns the stored false instead.
        assertEquals(true, MMKVUtils.getInstance().getValue("gpt_storage_mode_timeline", true))
        MMKVUtils.getInstance().putValue("gpt_storage_mode_timeline", false)
        assertEquals(false, MMKVUtils.getInstance().getValue("gpt_storage_mode_timeline", true))
    }

    @Test
    fun languageTitlesAndBlankjUtilitiesUseTheHeldApplication() {
        assertSame(app, ContextHolder.context)
        // Nothing but ContextHolder.setApplication and MMKV init ran in setup, so one of them must
        // have handed the application to Blankj's Utils as well.
        assertSame(app, Utils.getApp())
        assertEquals("简体中文", LanguageType.HANS.languageTitle)
        assertEquals("葡萄牙语", LanguageType.PT_BR.languageTitle)
    }
}
