/*
 * Shows an access-code screen behind a PIN check, drawn over a background artwork that changes
 * daily. In onCreate the auth fragment is added first, and the code fragment is added either at
 * once (valid session) or from the auth callback. Between onResume and onPause a listener on the
 * Realtime Database "collection" node picks the day's art. It downloads that art's image into
 * art_cache, then updates the shared currentArt, the author label, the Picasso-loaded background
 * and any ArtChangeListener fragment. Clicks and the back stack switch between the code, bare art
 * and art details, and the back-stack listener keeps the up arrow and labels in step.
 */
package com.galneto.healthcare.toegangscode.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.descendants
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.galneto.healthcare.milo.auth.activities.RevokeAccessActivity
import com.galneto.healthcare.milo.auth.fragments.AuthFragment
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.analytics.ToegangscodeAnalytics
import com.galneto.healthcare.toegangscode.common.requestNotificationsPermission
import com.galneto.healthcare.toegangscode.common.html
import com.galneto.healthcare.toegangscode.databinding.ActivityMainBinding
import com.galneto.healthcare.toegangscode.fragments.ArtDetailsFragment
import com.galneto.healthcare.toegangscode.fragments.CodeFragment
import com.galneto.healthcare.toegangscode.model.Art
import com.galneto.healthcare.toegangscode.model.ArtCollection
import com.galneto.healthcare.util.enableWithDefaults
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.IOException
import kotlinx.coroutines.async
import org.joda.time.LocalDate
import timber.log.Timber

class MainActivity : AppCompatActivity() {
    private val analytics : ToegangscodeAnalytics = ToegangscodeApplication.instance.analytics
    /**
     * Inflated on first access, which is setContentView in onCreate; no locking because only the
     * main thread touches it.
     */
    private val binding: ActivityMainBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityMainBinding.inflate(layoutInflater)
    }

    /**
     * Kept in a field because Picasso holds targets only weakly, so a local object could be
     * collected before the bitmap arrives.
     */
    private val target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            binding.root.background = BitmapDrawable(resources, bitmap)
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            // errorDrawable is DEFAULT_BACKGROUND, set through error() in updateBackgroundImage.
            binding.root.background = errorDrawable
            ToegangscodeApplication.instance.analyticsHelper.saveException(IOException("Failed to load bitmap", e))
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }

    /**
     * Assigned in every onResume and removed in onPause, which always follows a resume, so it is
     * initialised whenever onPause reads it.
     */
    private lateinit var firebaseListener: ValueEventListener
    private val collectionRef: DatabaseReference by lazy {
        // setPersistenceEnabled throws if the database instance was already used, for example when
        // the activity is recreated in the same process, so the failure is swallowed.
        val firebaseDatabase = FirebaseDatabase.getInstance().apply {
            // Enable Firebase Real-time Database cache, failure is acceptable.
            runCatching {
                setPersistenceEnabled(true)
            }
        }
        firebaseDatabase.getReference("collection")
    }

    /**
     * Starts disabled and is enabled only while the back stack has entries, so with an empty stack
     * back falls through to the default handling. Popping inclusive from null clears every entry
     * at once, which also undoes the hide of the code fragment.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableWithDefaults()
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // After recreation the fragment manager restores these fragments itself, so adding them
        // again would duplicate them.
        if (savedInstanceState == null) {
            if (intent.getBooleanExtra(OPENED_FROM_NOTIFICATION_EXTRA, false)) {
                analytics.logAppOpenFromNotification()
            }

            // The auth fragment is added with a tag but no container view.
            addAuthFragment()

            // Without a valid session the code fragment is added later by the auth fragment's
            // callback instead.
            if(PinUtil(this).hasValidSession()){
                addCodeFragment()
            }
        }

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        supportFragmentManager.addOnBackStackChangedListener {
            val hasBackStack = supportFragmentManager.backStackEntryCount > 0
            onBackPressedCallback.isEnabled = hasBackStack

            updateBackButton(hasBackStack)
            updateEnvironmentVisibility()
            updateAuthorVisibility()
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // Routes the toolbar's up arrow through the dispatcher so it behaves exactly like system
        // back.
        toolbar.setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Registered recursively, so child fragments trigger it too. After each non-auth fragment
        // view is created, every view under the root is scanned. Views without a click listener
        // and not inside a Toolbar get showOrHideArt, which lets taps on empty areas toggle the
        // art. Views wired on an earlier pass already have a listener and are skipped.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(
                fragmentManager: FragmentManager,
                fragment: Fragment,
                fragmentView: View,
                savedInstanceState: Bundle?
            ) {
                if (fragment !is AuthFragment) {
                    binding.root.descendants
                        .filterNot { view ->
                            view.hasOnClickListeners()
                        }
                        .filterNot { view ->
                            view.getParents().any { it is Toolbar }
                        }
                        .forEach { child ->
                            child.setOnClickListener(showOrHideArt)
                        }
                }
            }
        }, true)

        // Hiding the code and adding the details are two back-stack entries; back pops both
        // together.
        binding.author.setOnClickListener {
            hideCodeFragment()
            showArtFragment()
            analytics.logArtDetailsView()
        }

        updateEnvironmentVisibility()

        requestNotificationsPermission(this, 0)

        // Only top and bottom padding follow the system bar insets; the insets are returned
        // unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                statusBarInsets.top,
                view.paddingRight,
                statusBarInsets.bottom
            )
            insets
        }
    }

    private fun showArtFragment() {
        // Committing after state is saved throws IllegalStateException, so the tap is dropped
        // instead.
        if (supportFragmentManager.isStateSaved) {
            return
        }

        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment is ArtDetailsFragment) {
            // Tapping the author while details are shown acts as back, which clears the whole
            // stack.
            onBackPressedDispatcher.onBackPressed()
            return
        }

        supportFragmentManager.beginTransaction().apply {
            add(
                R.id.fragment_container,
                ArtDetailsFragment.newInstance()
            )
            addToBackStack(null)
        }.commit()
    }

    /**
     * Not added to the back stack, so the code screen is the base state that popping returns to.
     * The tag lets hideCodeFragment find it.
     */
    private fun addCodeFragment() {
        supportFragmentManager.beginTransaction().apply {
            add(
                R.id.fragment_container,
                CodeFragment.newInstance(),
                CODE_FRAGMENT_TAG
            )
        }.commit()
    }

    private fun hideCodeFragment() {
        // Nothing to hide before authentication has added the code fragment.
        val codeFragment = supportFragmentManager.findFragmentByTag(CODE_FRAGMENT_TAG) ?: return
        supportFragmentManager.beginTransaction().apply {
            hide(codeFragment)
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            addToBackStack(null)
        }.commit()
    }

    private fun addAuthFragment() {
        supportFragmentManager.beginTransaction().apply {
            add(
                AuthFragment.newInstance(
                    AuthFragment.PinProtection.REQUIRED,
                    true,
                    false
                ){
                    addCodeFragment()
                },
                AuthFragment.FRAGMENT_TAG
            )
        }.commit()
    }

    /**
     * Taps on a card-background view or anything inside one are ignored. Otherwise, with an empty
     * back stack the code fragment is hidden to show the bare art, and with entries it acts as
     * back.
     */
    private val showOrHideArt = View.OnClickListener { view ->
        val hasCardBackground = view.hasCardBackground()
        val hasCardBackgroundParent = view.hasCardBackgroundParent()
        // The debug text is built only when a Timber tree is planted.
        if (Timber.forest().isNotEmpty()) {
            Timber.d(buildString {
                appendLine("Clicked on view $view")
                appendLine("It has ${if (hasCardBackground) "a" else "no"} card background")
                appendLine("It has ${if (!hasCardBackgroundParent) "no" else "a"} card background parent")
            })
        }

        if (!hasCardBackground && !hasCardBackgroundParent) {
            when (supportFragmentManager.backStackEntryCount) {
                0 -> {
                    hideCodeFragment()
                    analytics.logArtView()
                }

                else -> onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Shows the last known art at once; the listener registered below replaces it when data
        // arrives.
        updateArt(ToegangscodeApplication.instance.currentArt)

        firebaseListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                resetToDefaultArt()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    val collection = snapshot.getValue(ArtCollection::class.java)
                    // A null snapshot value is handled by pickArtOfTheDay, which falls back to
                    // DEFAULT_ART.
                    val artToUse = collection.pickArtOfTheDay()

                    // If the image still has to be downloaded, the switch waits for the download
                    // to succeed, and a failed download keeps the current art. A null task means
                    // the file is already cached, so the art is applied immediately.
                    sync(artToUse)?.apply {
                        addOnSuccessListener {
                            updateArt(artToUse)
                        }
                    } ?: updateArt(artToUse)

                    // Downloads every listed image and deletes cached files no longer listed; the
                    // Deferred is not awaited.
                    lifecycleScope.async {
                        sync(collection)
                    }

                } catch (t: Throwable) {
                    Timber.e(t, "Error while processing database result")
                    ToegangscodeApplication.instance.analyticsHelper.saveException(t)
                    // The firebase result could not be processed, reset to default art.
                    resetToDefaultArt()
                }
            }

        }
        collectionRef.addValueEventListener(firebaseListener)
    }

    private fun updateBackButton(showHomeAsUp: Boolean) {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(showHomeAsUp)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removing here stops database callbacks while the activity is in the background; onResume
        // adds a fresh listener.
        collectionRef.removeEventListener(firebaseListener)
    }

    private fun resetToDefaultArt() {
        updateArt(ToegangscodeApplication.DEFAULT_ART)
    }

    /**
     * Recomputed on each access, pointing to art_cache in the app's internal files directory.
     */
    private val artDir: File
        get() = File(filesDir, "art_cache")

    @Suppress("DeferredResultUnused")
    private fun sync(collection: ArtCollection?) {
        collection?.art?.forEach { art ->
            sync(art)
        }
        cleanOldImages(collection)
    }

    /**
     * If art_cache exists but is not a directory, it is deleted and recreated. The return value is
     * the download task when the file is missing, or null when it is already on disk. Local files
     * are named by image_identifier and fetched from "art/<image_identifier>" in Firebase Storage.
     */
    private fun sync(art: Art): FileDownloadTask? {
        if (!artDir.isDirectory) {
            if (artDir.exists()) {
                artDir.delete()
            }
            artDir.mkdir()
        }
        val file = File(artDir, art.image_identifier)
        if (!file.exists()) {
            val storageReference = FirebaseStorage.getInstance().reference.child("art/${art.image_identifier}")
            return storageReference.getFile(file).apply {
                addOnSuccessListener {
                    Timber.d("Completed download of image ${art.image_identifier}")
                }
                addOnFailureListener {
                    Timber.d("Failed to download image ${art.image_identifier}")
                }
            }
        }
        return null
    }

    private fun cleanOldImages(collection: ArtCollection?) {
        if (!artDir.isDirectory) return
        // The filter selects files matching no art identifier. Because of "!= false", a null
        // collection or art list selects every file. Example: art a and b with files a, b, c
        // deletes only c.
        artDir.list { _, name ->
            collection?.art?.none {
                it.image_identifier == name
            } != false
        }?.forEach {
            File(artDir, it).delete()
        }
    }

    private fun ArtCollection?.pickArtOfTheDay(): Art {
        // Selects art based on the day of the year, so the shown piece changes daily.
        val itemCount = this?.art?.size ?: 0
        // Example: 5 items on day-of-year 38 gives index 38 % 5 = 3. The modulo keeps the index
        // below itemCount, and an empty or null collection yields DEFAULT_ART.
        if (itemCount >= 1) {
            val index = (LocalDate.now().dayOfYear) % itemCount
            return this!!.art[index]
        }
        return ToegangscodeApplication.DEFAULT_ART
    }

    private fun updateBackgroundImage(width: Int, height: Int) {
        // Reads currentArt rather than a parameter, so updateArt must set it first. A missing file
        // makes Picasso fail, and the target then shows DEFAULT_BACKGROUND.
        val art = File(artDir, ToegangscodeApplication.instance.currentArt.image_identifier)
        Picasso.get()
            .load(art)
            .placeholder(ToegangscodeApplication.DEFAULT_BACKGROUND)
            .error(ToegangscodeApplication.DEFAULT_BACKGROUND)
            .centerCrop()
            .resize(width, height)
            .into(target)
    }

    private fun updateBackgroundImage() {
        val width = binding.root.measuredWidth
        val height = binding.root.measuredHeight
        // Before the first layout, as in the first onResume, the root has no size to resize to.
        if (width <= 0 || height <= 0) {
            // Wait for global layout if the layout is not loaded yet.
            binding.root.viewTreeObserver.apply {
                addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // This callback will be triggered when the view is laid out.
                        // You can get the dimensions here.
                        updateBackgroundImage()
                        try {
                            // The listener removes itself after one layout pass.
                            binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        } catch (t: NoSuchMethodError) {
                            ToegangscodeApplication.instance.analyticsHelper.saveException(t)
                        }
                    }
                })
            }
            return
        }
        updateBackgroundImage(width, height)
    }

    private fun updateArt(art: Art) {
        // Set before updateBackgroundImage, which loads the file named by currentArt.
        ToegangscodeApplication.instance.currentArt = art
        binding.author.html = getString(R.string.author, art.artist_name)
        updateBackgroundImage()
        // Update fragments if necessary
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // Only the fragment found in the container is notified, and only if it implements
        // ArtChangeListener.
        if (fragment is ArtChangeListener) {
            fragment.onArtChanged(art)
        }
    }

    private fun updateEnvironmentVisibility() {
        // Update environmentInfo visibility if running in the staging environment.
        val textView = binding.environmentInfo
        val application = application as ToegangscodeApplication
        if (application.isStaging) {
            // In staging the label is INVISIBLE rather than GONE while any entry is on the back
            // stack, so the layout keeps its space.
            textView.visibility = when {
                supportFragmentManager.backStackEntryCount > 0 -> View.INVISIBLE
                else -> View.VISIBLE
            }
        } else {
            textView.visibility = View.GONE
        }
    }

    private fun updateAuthorVisibility() {
        // Hide the author when showing art details
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // findFragmentById returns the most recently added fragment in the container, so details
        // on top hide the author.
        binding.author.visibility = when(fragment) {
            is ArtDetailsFragment -> View.INVISIBLE
            else -> View.VISIBLE
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_preferences -> {
                launchActivity<PreferencesActivity>()
                return true
            }
            R.id.menu_action_sign_out -> {
                launchActivity<RevokeAccessActivity>()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * reified lets T::class.java be resolved at each call site.
     */
    private inline fun <reified T : Activity> launchActivity() {
        val intent = Intent(this, T::class.java)
        startActivity(intent)
    }

    interface ArtChangeListener {
        fun onArtChanged(art: Art)
    }

    private fun View.hasCardBackground(): Boolean {
        val constantState = background?.constantState ?: return false
        // Drawables inflated from the same resource share a ConstantState, so equality identifies
        // card_background. Views without a background never match.
        return constantState == ResourcesCompat.getDrawable(resources, R.drawable.card_background, theme)?.constantState
    }

    /**
     * Walks from the direct parent up to the top; generateSequence ends when parent returns null.
     */
    private fun View.getParents() = generateSequence<ViewParent>(
        seed = parent,
        nextFunction = { it.parent })

    private fun View.hasCardBackgroundParent() = getParents()
        .filterIsInstance<View>()
        .any { parent ->
            parent.hasCardBackground()
        }

    companion object {
        private const val CODE_FRAGMENT_TAG = "CODE_FRAGMENT_TAG"
        /**
         * Read as a boolean extra in onCreate to log app opens from a notification.
         */
        const val OPENED_FROM_NOTIFICATION_EXTRA = "OPENED_FROM_NOTIFICATION_EXTRA"
    }
}
