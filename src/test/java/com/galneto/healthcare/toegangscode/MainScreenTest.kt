/*
 * Robolectric tests of MainActivity against the stub server, which @BeforeClass starts once.
 * @Before stores a three-piece "collection" in the stub's database, signs in, activates the PIN,
 * stores a TOTP secret and sets up Picasso. Each test then builds the activity and uses idleUntil
 * to wait for the art cache, the author text and the background. The expected piece is
 * pieces[dayOfYear % 3]. One test fixes the Joda clock, and @After gives the system clock back to
 * later tests. The background check compares a pixel of the window's bitmap with the same pixel of
 * the cached image file.
 */
package com.galneto.healthcare.toegangscode

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galneto.healthcare.milo.auth.activities.RevokeAccessActivity
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.galneto.healthcare.testing.SignedIn
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.toegangscode.activities.MainActivity
import com.galneto.healthcare.toegangscode.activities.PreferencesActivity
import com.galneto.healthcare.toegangscode.fragments.ArtDetailsFragment
import com.google.gson.JsonParser
import com.squareup.picasso.PicassoProvider
import java.io.File
import javax.imageio.ImageIO
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** Issue 8: the main screen's art of the day from the stub's database and storage, its details, and the menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    /**
     * Cast to the app's own class, since the tests read currentArt and DEFAULT_ART and call
     * setStaging on it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ToegangscodeApplication
    /**
     * The test checks downloaded art in this folder under filesDir, both before and after the
     * activity starts.
     */
    private val artDir get() = File(app.filesDir, "art_cache")

    /**
     * The order matters: the piece for a day is the one at index dayOfYear % 3, and the third
     * value is the image name that the cache file takes.
     */
    private val pieces = listOf(
        Triple("Ada Plein", "Dunes", "dunes_at_dawn.png"),
        Triple("Bas Kade", "Harbour", "harbour_in_blue.png"),
        Triple("Cor Gaard", "Orchard", "orchard_green.png"),
    )

    @Before
    fun signedInWithSecretAndCollection() {
        // Builds {"art":[...]} with one object per piece. Each description wraps the subtitle in
        // <i>, so "Dunes" gives "About <i>Dunes</i>", which the details view must show as the
        // plain text "About Dunes".
        Stub.server.setDatabaseValue("collection", JsonParser.parseString(
            pieces.joinToString(",", "{\"art\":[", "]}") { (artist, subtitle, image) ->
                "{\"artist_name\":\"$artist\",\"subtitle\":\"$subtitle\",\"description\":\"About <i>$subtitle</i>\",\"image_identifier\":\"$image\"}"
            }
        ))
        SignedIn.signIn()
        // Updates the PIN session and marks the PIN activated for the app, before any activity is
        // built.
        PinUtil(app).run { updateSession(); setPrefsPinActivatedForApp() }
        // Stores the TOTP shared secret as user data under "totp_shared_secret".
        AuthUtil.setUserData(app, "totp_shared_secret", "JBFHX9CSUMMI2IFV")
        // Picasso gets its context through this content provider, so the test sets it up by hand
        // before any image load.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @Test
    fun mainScreenShowsArtOfTheDayWithDetailsAndMenu() {
        // A file that is in no piece's image name, written before launch. The later check that it
        // is gone shows that the cache is pruned to the collection.
        val stale = File(artDir, "retired.png").apply { parentFile!!.mkdirs(); writeText("old") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // For example, on day 45 of the year, 45 % 3 = 0 picks "Ada Plein", "Dunes",
        // "dunes_at_dawn.png".
        val (artist, subtitle, image) = pieces[LocalDate.now().dayOfYear % 3]
        val author = main.requireViewById<TextView>(R.id.author)
        assertTrue("author ${author.text}", idleUntil { author.text.toString() == "Kunstwerk: $artist" })
        // Every piece must be cached non-empty, not only today's, and the stale file must be
        // removed.
        assertTrue(idleUntil { pieces.all { File(artDir, it.third).length() > 0 } && !stale.exists() })
        assertTrue(File(artDir, image).exists())
        // The stub's images are one colour each, so one pixel of the background identifies which
        // image the background shows.
        assertTrue(idleUntil { backgroundColour(main) == colourOf(image) })
        // The environment label stays GONE when staging was not set.
        assertEquals(View.GONE, main.requireViewById<View>(R.id.environmentInfo).visibility)

        // The author opens the details of the piece and a second tap closes them.
        val code = main.requireViewById<View>(R.id.totpCode)
        author.performClick()
        // A predicate that is never true makes idleUntil run for its full limit, which serves as a
        // fixed wait for the fragment transaction.
        idleUntil(1) { false }
        val details = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(details is ArtDetailsFragment)
        // The description shows "About Dunes" and not the raw <i> tags, so the HTML is rendered.
        assertEquals(listOf(artist, subtitle, "About $subtitle"),
            listOf(R.id.title, R.id.subtitle, R.id.description).map { main.requireViewById<TextView>(it).text.toString() })
        // The TOTP code is hidden while the details fragment covers the screen.
        assertFalse(code.isShown)
        author.performClick()
        idleUntil(1) { false }
        // A second tap on the author removes the details fragment.
        assertFalse(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is ArtDetailsFragment)
        assertTrue(code.isShown)

        // A tap on the background hides the code to show the art, and back shows it again.
        main.requireViewById<View>(R.id.fragment_container).performClick()
        idleUntil(1) { false }
        assertFalse(code.isShown)
        main.onBackPressedDispatcher.onBackPressed()
        idleUntil(1) { false }
        assertTrue(code.isShown)

        // Each menu item opens its activity.
        assertEquals(PreferencesActivity::class.java.name, startedBy(main) { shadowOf(main).clickMenuItem(R.id.menu_action_preferences) })
        assertEquals(RevokeAccessActivity::class.java.name, startedBy(main) { shadowOf(main).clickMenuItem(R.id.menu_action_sign_out) })

        // Another day shows that day's piece.
        val tomorrow = LocalDate.now().plusDays(1)
        // 3_600_000 ms is one hour, so the clock stands at 01:00 tomorrow, well inside the next
        // day.
        DateTimeUtils.setCurrentMillisFixed(tomorrow.toDateTimeAtStartOfDay().millis + 3_600_000)
        // The pause and resume make the screen pick the day's piece again under the new clock.
        controller.pause().resume()
        val next = pieces[tomorrow.dayOfYear % 3]
        assertTrue(idleUntil { author.text.toString() == "Kunstwerk: ${next.first}" && backgroundColour(main) == colourOf(next.third) })

        // With the database unreachable the default art comes back.
        resumeWithDatabaseUnreachable(controller)
        // Identity with DEFAULT_ART, and not just equality, shows that the fallback object itself
        // was restored.
        assertTrue("author ${author.text}", idleUntil { app.currentArt === ToegangscodeApplication.DEFAULT_ART })
        // Trimmed because the label keeps its "Kunstwerk:" prefix with nothing after it.
        assertEquals("Kunstwerk:", author.text.toString().trim())
        val pieceColours = pieces.map { colourOf(it.third) }
        // The default art must show no piece's colour.
        assertTrue(idleUntil { backgroundColour(main) !in pieceColours })
    }

    /**
     * Undoes setCurrentMillisFixed so that later tests see the system time.
     */
    @After
    fun realClock() = DateTimeUtils.setCurrentMillisSystem()

    /** The colour of the background's image (the stub's art is one colour each). */
    private fun backgroundColour(main: MainActivity) =
        (main.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0).background as? BitmapDrawable)?.bitmap?.getPixel(0, 0)

    /**
     * Reads the cached file with ImageIO. getRGB gives a packed ARGB int in the same layout as
     * Bitmap.getPixel, so the two values compare directly.
     */
    private fun colourOf(image: String) = ImageIO.read(File(artDir, image)).getRGB(0, 0)

    @Test
    fun stagingLabelFollowsFlavorAndCardTapsKeepTheCode() {
        // Set before the activity is built, so the label's visibility is decided with staging on.
        app.setStaging(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val label = main.requireViewById<View>(R.id.environmentInfo)
        val code = main.requireViewById<View>(R.id.totpCode)
        // The result is ignored: this only gives the art up to 2 to load before the label is
        // checked.
        idleUntil(2) { app.currentArt !== ToegangscodeApplication.DEFAULT_ART }
        assertEquals(View.VISIBLE, label.visibility)

        // A tap inside the code card keeps the code; the label makes room while the art shows.
        main.requireViewById<View>(R.id.timer).performClick()
        idleUntil(1) { false }
        assertTrue(code.isShown)
        main.requireViewById<View>(R.id.fragment_container).performClick()
        idleUntil(1) { false }
        // INVISIBLE rather than GONE after the background tap, which differs from the GONE of the
        // non-staging screen.
        assertEquals(View.INVISIBLE, label.visibility)
    }

    @Test
    fun pieceWhoseImageCannotBeDownloadedIsNotShown() {
        // One piece with only an artist and an image name, and no subtitle or description, whose
        // image the stub cannot serve.
        Stub.server.setDatabaseValue("collection", JsonParser.parseString(
            "{\"art\":[{\"artist_name\":\"Lost\",\"image_identifier\":\"missing.png\"}]}"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the stub has seen the download request for the image, so the failure has
        // really happened before the checks.
        assertTrue(idleUntil { Stub.server.requests.any { "art/missing.png" in it } })
        idleUntil(1) { false }
        // A piece whose image fails to download never becomes currentArt, and the default stays.
        assertSame(ToegangscodeApplication.DEFAULT_ART, app.currentArt)
        assertEquals("Kunstwerk:", main.requireViewById<TextView>(R.id.author).text.toString().trim())
        // No partial or empty file is left in the cache for the failed download.
        assertFalse(File(artDir, "missing.png").exists())
    }

    /** The activity that [action] starts (the screen may also have asked for a permission on the way). */
    private fun startedBy(main: MainActivity, action: () -> Unit): String? {
        // Drains all intents queued before the action. The empty loop body only calls
        // nextStartedActivity until it returns null.
        while (shadowOf(main).nextStartedActivity != null) Unit
        action()
        // Takes the first started intent that names a component class and skips intents without
        // one, such as a permission request. It gives null if none was started.
        return generateSequence { shadowOf(main).nextStartedActivity }.mapNotNull { it.component?.className }.firstOrNull()
    }

    private fun resumeWithDatabaseUnreachable(controller: ActivityController<MainActivity>) {
        // The current URL is kept so that the finally block can put it back.
        val url = System.getProperty("firebase.stub.url")
        controller.pause()
        // Points the stubs' database URL at a local port where the test expects no server, so the
        // database read fails.
        System.setProperty("firebase.stub.url", "http://127.0.0.1:1")
        try {
            controller.resume()
            // The database stubs read the property at each use, so the failed read happens during
            // this resume. The wait must finish before the property is restored.
            idleUntil(3) { app.currentArt === ToegangscodeApplication.DEFAULT_ART }
        } finally {
            // Restored in finally, so that later steps and tests reach the stub again even if the
            // wait throws.
            System.setProperty("firebase.stub.url", url)
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            // Once per class, before the @Before method writes to Stub.server.
            Stub.start()
        }
    }
}
