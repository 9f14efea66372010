package com.quatavex.sgmusiclibrary

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.DocumentsContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.stubs.LocalDocumentsProvider
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * Effects run on a standard test dispatcher, so Room's results resume them on the test's main thread, as in the app;
     * the default unconfined one resumes them on Room's thread, where a redraw can be missed.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val player get() = rule.activity.player

    private fun uri(title: String) = "content://test/$title"

    /** Two artists, albums, genres and years; Gamma's genre is blank. */
    private fun seed() {
        val dao = rule.activity.viewModel.dao
        thread {
            dao.addTrack(uri("Beta"), "Beta", "Bob", "B1", "Jazz", 2005, null)
            dao.addTrack(uri("Alpha"), "Alpha", "Ann", "A1", "Rock", 1999, null)
            dao.addTrack(uri("Gamma"), "Gamma", "Ann", "A1", " ", 1999, null)
        }.join()
        listOf("Alpha", "Beta", "Gamma").forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(it)), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        await("Gamma")
    }

    private fun await(text: String, count: Int = 1) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /** Waits for the one node with [text], as the lists load from the database in the background, and clicks it. */
    private fun click(text: String) = await(text).let { rule.onNodeWithText(text).performClick() }

    private fun press(text: String) = await(text).let { rule.onNodeWithText(text).performTouchInput { longClick() } }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("More").performClick()
        click(item)
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun playing() = shadowOf(player.mediaPlayer).dataSource

    private fun titles(list: List<TrackWithNames>) = list.map { it.title }

    @Test
    fun startShowsEmptyLibrary() {
        rule.onNodeWithText("No tracks yet — use the ⋮ menu to add files or a folder to scan.").assertExists()
    }

    @Test
    fun allTabListsTracksAndSearchFiltersThem() {
        seed()
        rule.onNodeWithText("Bob").assertExists()
        val search = rule.onNode(hasSetTextAction())
        search.performTextReplacement("ann")
        await("Beta", 0)
        rule.onNodeWithText("Alpha").assertExists()
        search.performTextReplacement("b1")
        await("Alpha", 0)
        rule.onNodeWithText("Beta").assertExists()
        search.performTextReplacement("zzz")
        await("No results.")
    }

    @Test
    fun categoryTabsListDistinctNonBlankNames() {
        seed()
        mapOf("Artists" to listOf("Ann", "Bob"), "Albums" to listOf("A1", "B1"), "Year" to listOf("1999", "2005"), "Genre" to listOf("Jazz", "Rock"))
            .forEach { (tab, names) ->
                click(tab)
                names.forEach { await(it) }
            }
        rule.onNodeWithText(" ").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("ja")
        await("Rock", 0)
    }

    @Test
    fun drillDownListsCategoryTracksAndBackReturns() {
        seed()
        click("Artists")
        click("Ann")
        await("Alpha")
        rule.onNodeWithText("Gamma").assertExists()
        rule.onNodeWithText("Beta").assertDoesNotExist()
        back()
        await("Bob")
        click("Bob")
        await("Beta")
        rule.onNodeWithContentDescription("Back").performClick()
        await("Ann")
    }

    @Test
    fun tapPlaysTrackWithItsListAsQueueAndCompletionPlaysNext() {
        seed()
        click("Beta")
        assertEquals(DataSource.toDataSource(uri("Beta")), playing())
        assertEquals(listOf("Alpha", "Beta", "Gamma"), titles(player.queue))
        shadowOf(player.mediaPlayer).invokeCompletionListener()
        assertEquals(DataSource.toDataSource(uri("Gamma")), playing())
        shadowOf(player.mediaPlayer).invokeCompletionListener()
        assertNull(player.mediaPlayer)
    }

    @Test
    fun trackSheetAddsToQueue() {
        seed()
        click("Alpha")
        press("Beta")
        click("Add to queue")
        assertEquals(listOf("Alpha", "Beta", "Gamma", "Beta"), titles(player.queue))
        await("Add to queue", 0)
    }

    @Test
    fun categorySheetCountsAndQueuesOrPlaysAll() {
        seed()
        click("Artists")
        press("Ann")
        await("2 tracks", 2)
        click("Add all to queue")
        assertEquals(listOf("Alpha", "Gamma"), titles(player.queue))
        press("Bob")
        await("1 track", 2)
        click("Play all")
        assertEquals(DataSource.toDataSource(uri("Beta")), playing())
    }

    private val dir by lazy { File(rule.activity.cacheDir, "music").apply { mkdirs() } }

    private fun pick(item: String, result: Intent) {
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create("docs")
        menu(item)
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    private fun file(path: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText("") }

    private fun pickFolder() {
        file("sub/x.wav")
        file("y.mp3")
        file("notes.txt")
        pick("Add folder", Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", dir.path)))
        await("x.wav")
    }

    @Test
    fun addFilesReadsTagsOrFallsBackToFileName() {
        val tagged = DocumentsContract.buildDocumentUri("docs", file("a.mp3").path)
        val untagged = DocumentsContract.buildDocumentUri("docs", file("b.wav").path)
        val source = DataSource.toDataSource(rule.activity, tagged)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cat")
        pick("Add files", Intent().apply { clipData = ClipData.newRawUri(null, tagged).apply { addItem(ClipData.Item(untagged)) } })
        await("Song")
        await("b.wav")
        click("Artists")
        await("Cat")
    }

    @Test
    fun addFolderImportsItsAudioAndRescansAtStart() {
        pickFolder()
        await("y.mp3")
        rule.onNodeWithText("notes.txt").assertDoesNotExist()
        menu("Manage watched folders")
        await("music")
        click("Close")
        file("sub/z.wav")
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        await("z.wav")
        await("x.wav")
    }

    @Test
    fun removingWatchedFolderRemovesItsTracks() {
        pickFolder()
        menu("Manage watched folders")
        await("music")
        rule.onNodeWithContentDescription("Remove").performClick()
        await("No folders yet.")
        await("x.wav", 0)
        click("Close")
        await("No tracks yet — use the ⋮ menu to add files or a folder to scan.")
    }

    @Test
    fun devicesScreenListsFoundServicesUntilLost() {
        menu("Devices on network")
        await("No devices found yet.")
        val nsd = shadowOf(rule.activity.getSystemService(NsdManager::class.java))
        val listener = nsd.getDiscoveryListeners("_googlecast._tcp")!!.single()
        val (kitchen, hall) = listOf("Kitchen", "Hall").map { NsdServiceInfo().apply { serviceName = it } }
        listener.onServiceFound(kitchen)
        listener.onServiceFound(hall)
        await("Hall")
        listener.onServiceLost(kitchen)
        await("Kitchen", 0)
        back()
        await("Artists")
        assertTrue(nsd.getDiscoveryListeners("_googlecast._tcp").isNullOrEmpty())
    }
}
