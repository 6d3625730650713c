/*
 * The activity shows a full-screen dialog with a transparent window background, and its single
 * container swaps between the login, player guide, application list, category list, step list and
 * step editor screens. Session state and intent extras pick the screen: handleIntent runs on a
 * fresh creation and again on each new intent. replaceFragment sets a root screen with no back
 * stack entry, while addFragment stacks a screen above it. The back key, the toolbar home button
 * and the close icon first let an editor screen take the event through handleFragmentBack;
 * otherwise they pop the stack, finish the activity or ask to confirm exit. Resume and destroy are
 * forwarded to the creator service while it is active.
 */
package org.zenvenix.creator.feature.home.view;

import GarroNia.OPEN_BRACE.ApiRepository;
import GarroNia.OPEN_BRACE.InsightAnalyticsManager;
import GarroNia.OPEN_BRACE.BaseFragment;
import GarroNia.OPEN_BRACE.Constants;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.zenvenix.creator.IPSDKCreatorService;
import org.zenvenix.creator.R;
import org.zenvenix.creator.accessibilityService.EventData;
import org.zenvenix.creator.feature.applications.view.ApplicationListFragment;
import org.zenvenix.creator.feature.categorylist.CategoryListFragment;
import org.zenvenix.creator.feature.cdnSignature.CDNSignatureRepository;
import org.zenvenix.creator.feature.creator.EditStepFragment;
import org.zenvenix.creator.feature.guide.view.IPSDKGuideFragment;
import org.zenvenix.creator.feature.imageStep.view.fragment.ImageEditorFragment;
import org.zenvenix.creator.feature.login.LoginFragment;
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment;
import org.zenvenix.creator.feature.tooltip.view.CreateToolTipStepFragment;
import org.zenvenix.creator.feature.tutorial.createTurorial.view.CreateTutorialPDFStepFragment;
import org.zenvenix.creator.feature.tutorial.createTurorial.view.IPSDKCreateTutorialStepFragment;
import org.zenvenix.creator.restapi.model.TourSteps;
import org.zenvenix.creator.util.AppSessionManager;
import org.zenvenix.creator.util.CommonUtil;
import org.zenvenix.creator.util.CreatorApplication;
import org.zenvenix.player.feature.playerGuideList.view.IPSDKPlayerGuidesFragmentPlayer;

public class IPSDKHomeDialogActivity extends AppCompatActivity {
    /**
     * Hidden right after setup in setupActionBar; the toolbar's own title view is used for titles
     * instead.
     */
    public ActionBar actionBar;
    /**
     * Set from the layout in onCreate; setToolbarTitle and the home-button keyboard hiding both
     * depend on it being set first.
     */
    public Toolbar toolbar;
    private AppSessionManager sessionManager;
    /**
     * Holds the activity itself; the exit dialog and keyboard helper are given it as their
     * context.
     */
    private Context context;

    // ---------------------- State management ----------------------

    private void saveFragmentState() {
        // Only the screen currently in the container is inspected; any other type, or an empty
        // container, leaves the static name and bundle as they were.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment == null) return;

        if (currentFragment instanceof IPSDKGuideFragment) {
            // The guide, step list and category list screens each hand back their own bundle,
            // which is stored in static fields on CreatorApplication together with the screen's
            // class name.
            Bundle bundle = ((IPSDKGuideFragment) currentFragment).saveState();
            CreatorApplication.savedFragmentName = IPSDKGuideFragment.class.getName();
            CreatorApplication.savedBundle = bundle;
        } else if (currentFragment instanceof ICSDKStepListFragment) {
            Bundle bundle = ((ICSDKStepListFragment) currentFragment).saveState();
            CreatorApplication.savedFragmentName = ICSDKStepListFragment.class.getName();
            CreatorApplication.savedBundle = bundle;
        } else if (currentFragment instanceof EditStepFragment) {
            // Stop the creator service when closing from EditStepFragment
            Intent stopIntent = new Intent(this, IPSDKCreatorService.class);
            // Nothing is stored for the editor screen; instead the creator service is stopped with
            // an intent carrying the stop action extra.
            stopIntent.putExtra(Constants.stopServiceAction, 1011);
            stopService(stopIntent);
        } else if (currentFragment instanceof CategoryListFragment) {
            Bundle bundle = ((CategoryListFragment) currentFragment).saveState();
            CreatorApplication.savedFragmentName = CategoryListFragment.class.getName();
            CreatorApplication.savedBundle = bundle;
        }
    }

    // ---------------------- Lifecycle ----------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        getResources().getDisplayMetrics();
        // Together with the MATCH_PARENT layout set below, the window covers the screen and only
        // the layout's own views are drawn over what lies behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.ipsdk_activity_home_dialog);

        toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar returns the toolbar-backed bar only after this call, and
        // setupActionBar dereferences it.
        setSupportActionBar(toolbar);

        sessionManager = new AppSessionManager(this);
        CDNSignatureRepository cdnSignatureRepository = new CDNSignatureRepository(this);

        // A CDN signature for the user's organization is requested only when a user is stored in
        // the session.
        if (sessionManager.getUser() != null) {
            cdnSignatureRepository.requestCdnSignature(sessionManager.getUser().getOrganizationId());
        }
        // The analytics client (id and secret) that signs the insight events is obtained once.
        InsightAnalyticsManager.Companion.getInstance().registerClient(this);

        setupActionBar();

        // Set after setContentView so that the window itself, not just its content, is stretched
        // to full screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Runs on a fresh creation and again from onNewIntent, so each delivered intent replaces
        // whatever the container shows; a recreated activity keeps its restored screens.
        if (savedInstanceState == null) handleIntent(getIntent());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Every back stack change notifies the screen now in the container, but only when it
        // extends BaseFragment.
        fragmentManager.addOnBackStackChangedListener(() -> {
            Fragment currentFragment =
                    fragmentManager.findFragmentById(R.id.container);
            if (currentFragment != null &&
                    currentFragment instanceof BaseFragment) {
                ((BaseFragment) currentFragment).onBackStackChanged();
            }
        });

        // State is captured while the current screen is still in the container, before
        // handleBackNavigation may finish the activity or open the exit dialog.
        findViewById(R.id.iv_close_sdk).setOnClickListener(v -> {
            saveFragmentState();
            handleBackNavigation();
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public void onFragmentAttached(@NonNull Fragment fragment,
                                   @NonNull String name) {
    }

    // ---------------------- Intent / navigation ----------------------

    private void handleIntent(Intent intent) {
        // This view event is logged for every handled intent; player mode logs a second, player
        // event on top of it.
        sessionManager.logEvent("mgMobAndroidCreator_v");

        // Player mode is checked first, so it wins even when the user is logged in.
        if (sessionManager.isPlayerMode()) {
            showPlayerGuides();
            sessionManager.logEvent("mgMobAndroidPlayer_v");
        } else if (sessionManager.isLoggedIn() || sessionManager.hasSession()) {
            // The stored user's access token is registered before any logged-in screen is shown;
            // this branch relies on getUser being non-null whenever the user is logged in or has a
            // session.
            ApiRepository.restService.registerAccessToken(
                    sessionManager.getUser().getAccesstoken());

            // For example, navigation_type "navigate_to_edit_step" with step_type "smartTip" or
            // "disableElement" opens the tooltip editor, and any other or missing step_type opens
            // EditStepFragment.
            if (intent != null &&
                    intent.hasExtra("navigation_type") &&
                    intent.getStringExtra("navigation_type")
                            .equals("navigate_to_edit_step")) {
                if (intent.hasExtra("step_type") &&
                        (intent.getStringExtra("step_type")
                                .equals("smartTip") ||
                                intent.getStringExtra("step_type")
                                        .equals("disableElement"))) {
                    // The serialized TourSteps is passed when the intent carries step_data;
                    // otherwise the editor receives null for it.
                    if (intent.hasExtra("step_data")) {
                        // The tooltip editor is tagged with EditStepFragment's class name, so a
                        // lookup by that tag finds either editor.
                        replaceFragment(CreateToolTipStepFragment.newInstance(
                                        intent.getStringExtra("tour_id"),
                                        intent.getStringExtra("tour_title"),
                                        intent.getStringExtra("step_type"),
                                        (EventData) intent.getSerializableExtra("event_data"),
                                        (TourSteps) intent.getSerializableExtra("step_data")),
                                EditStepFragment.class.getName());
                    } else {
                        replaceFragment(CreateToolTipStepFragment.newInstance(
                                        intent.getStringExtra("tour_id"),
                                        intent.getStringExtra("tour_title"),
                                        intent.getStringExtra("step_type"),
                                        (EventData) intent.getSerializableExtra("event_data"),
                                        null),
                                EditStepFragment.class.getName());
                    }
                } else {
                    if (intent.hasExtra("step_data")) {
                        replaceFragment(EditStepFragment.newInstance(
                                        intent.getStringExtra("tour_id"),
                                        intent.getStringExtra("tour_title"),
                                        intent.getStringExtra("step_type"),
                                        (EventData) intent.getSerializableExtra("event_data"),
                                        (TourSteps) intent.getSerializableExtra("step_data")),
                                EditStepFragment.class.getName());
                    } else {
                        replaceFragment(EditStepFragment.newInstance(
                                        intent.getStringExtra("tour_id"),
                                        intent.getStringExtra("tour_title"),
                                        intent.getStringExtra("step_type"),
                                        (EventData) intent.getSerializableExtra("event_data"),
                                        null),
                                EditStepFragment.class.getName());
                    }
                }
            } else if (intent != null &&
                    intent.hasExtra("navigation_type") &&
                    intent.getStringExtra("navigation_type")
                            .equals("navigate_to_step_list")) {
                // navigation_type "navigate_to_step_list" builds a category list with the step
                // list above it.
                navigateToStepList(intent);
            } else {
                // With a stored tour id the category list opens with arguments "0" and ""; without
                // one the application list is the root.
                if (sessionManager.getTourId() != null) {
                    replaceFragment(CategoryListFragment.FACTORY.newInstance("0", ""),
                            CategoryListFragment.class.getName());
                } else {
                    replaceFragment(new ApplicationListFragment(),
                            ApplicationListFragment.class.getName());
                }
            }
        } else {
            // Not logged in & no session — show login
            if (!sessionManager.isLoggedIn() && !sessionManager.hasSession()) {
                // A user with neither a login nor a session always lands on the login screen.
                replaceFragment(new LoginFragment(), LoginFragment.class.getName());
            } else {
                showPlayerGuides();
            }
        }
    }

    private void showPlayerGuides() {
        // Replaces the root screen, so any stacked screens are dropped from the container.
        replaceFragment(new IPSDKPlayerGuidesFragmentPlayer(),
                IPSDKPlayerGuidesFragmentPlayer.class.getName());
    }

    private void restoreStepListFragment() {
        if (CreatorApplication.savedBundle != null &&
                CreatorApplication.savedFragmentName != null &&
                ICSDKStepListFragment.class.getName().equals(CreatorApplication.savedFragmentName)) {
            Fragment fragment = new ICSDKStepListFragment();
            fragment.setArguments(CreatorApplication.savedBundle);
            CreatorApplication.clearSavedState();
            addFragment(fragment, ICSDKStepListFragment.class.getSimpleName());
        }
    }

    private void navigateToStepList(Intent intent) {
        // The category list becomes the root first, so that going back from the step list returns
        // to it.
        replaceFragment(CategoryListFragment.FACTORY.newInstance("0", ""),
                CategoryListFragment.class.getName());

        Fragment fragment = new ICSDKStepListFragment();
        Bundle bundle = new Bundle();
        // Only the tour id and title from the intent reach the step list; the two transactions are
        // queued in this order.
        bundle.putString("tour_id", intent.getStringExtra("tour_id"));
        bundle.putString("tour_title", intent.getStringExtra("tour_title"));
        fragment.setArguments(bundle);

        addFragment(fragment, ICSDKStepListFragment.class.getName());
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.hide();
        // The bar is already hidden, so these display flags take effect only if it is shown later.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    // ---------------------- Utils ----------------------

    public static int getScreenWidth(Context context) {
        // Reads the default display's metrics in pixels; the method is static, so any context that
        // provides the window service can be passed.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        // Same lookup as getScreenWidth, returning the height in pixels of the default display.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private void hideKeyboard(Context context, View view) {
        // Delegates to CommonUtil; the home-button handler passes the toolbar as the view.
        CommonUtil.hideKeyboard(context, view);
    }

    // ---------------------- Helpers ----------------------

    private boolean handleFragmentBack() {
        // Returns true when the visible screen is one of five editor types and has been handed the
        // back event; false tells the caller to pop the stack or exit itself.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof EditStepFragment) {
            ((EditStepFragment) currentFragment).onBackPressed();
            return true;
        } else if (currentFragment instanceof CreateToolTipStepFragment) {
            ((CreateToolTipStepFragment) currentFragment).onDiscardRequested();
            return true;
        } else if (currentFragment instanceof ImageEditorFragment) {
            ((ImageEditorFragment) currentFragment).onBackPressed();
            return true;
        } else if (currentFragment instanceof IPSDKCreateTutorialStepFragment) {
            ((IPSDKCreateTutorialStepFragment) currentFragment).onBackPressed();
            return true;
        } else if (currentFragment instanceof CreateTutorialPDFStepFragment) {
            ((CreateTutorialPDFStepFragment) currentFragment).onBackPressed();
            return true;
        }
        return false;
    }

    private void handleBackNavigation() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Used only by the close icon: if any screen is stacked, the whole activity finishes
        // instead of popping one entry.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            finish();
        } else {
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
            // A root editor or tooltip screen also finishes at once; every other root screen asks
            // for confirmation.
            if (currentFragment instanceof EditStepFragment ||
                    currentFragment instanceof ImageEditorFragment ||
                    currentFragment instanceof CreateToolTipStepFragment) {
                finish();
            } else {
                showExitDialog();
            }
        }
    }

    private void showExitDialog() {
        // Only the positive button acts: it clears the stored screen state and runs the base back
        // handling; the negative button leaves everything unchanged.
        CommonUtil.showAlertDialog(context,
                getString(R.string.my_guide_label),
                getString(R.string.close_app_message),
                getString(R.string.ipsdk_yes),
                getString(R.string.ipsdk_no),
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        CreatorApplication.clearSavedState();
                        superBackPressed();
                    }
                });
    }

    private void superBackPressed() {
        // Calls AppCompatActivity's handling directly, skipping this class's override so the exit
        // dialog is not opened again.
        super.onBackPressed();
    }

    // ---------------------- Options / Back ----------------------

    public void setToolbarTitle(String title) {
        // A null title becomes empty text, so the span below covers zero characters.
        if (title == null) title = "";
        Spannable wordToSpan = new SpannableString(title);
        // The color covers the whole text; for "Steps" the span runs from 0 to 5.
        wordToSpan.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.ilsdk_primary_text_color)),
                0, wordToSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        TextView textView = toolbar.findViewById(R.id.tv_title);
        textView.setVisibility(View.VISIBLE);
        textView.setText(wordToSpan);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the home button is handled here, and every item still falls through to the base
        // handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager fm = getSupportFragmentManager();
                // With stacked screens the keyboard is hidden first, then an editor may take the
                // event or the top entry is popped.
                if (fm.getBackStackEntryCount() > 0) {
                    hideKeyboard(context, toolbar);
                    if (!handleFragmentBack()) {
                        fm.popBackStack();
                    }
                } else {
                    if (!handleFragmentBack()) {
                        // At the root with no editor taking the event, onBackPressed ends in the
                        // exit dialog.
                        onBackPressed();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Same order as the home button without hiding the keyboard: the editor first, then a pop,
        // and at the root the exit dialog.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (!handleFragmentBack()) {
                fragmentManager.popBackStack();
            }
        } else {
            if (!handleFragmentBack()) {
                showExitDialog();
            }
        }
    }

    // ---------------------- Fragments helpers ----------------------

    private void replaceFragment(Fragment fragment, String tag) {
        // No back stack entry is added, so the new screen becomes the root; commit runs the
        // transaction asynchronously.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, tag);
        transaction.commit();
    }

    private void addFragment(Fragment fragment, String tag) {
        // The entry is named from fragment.getTag(), which is still null before this transaction
        // runs, so the back stack entries are unnamed.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, tag)
                .addToBackStack(fragment.getTag())
                .commit();
    }

    // ---------------------- Service cleanup ----------------------

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service's destroy hook runs only when the service reports itself active and an
        // instance is available.
        if (IPSDKCreatorService.Companion.isActive()) {
            IPSDKCreatorService service = IPSDKCreatorService.Companion.getService();
            if (service != null) {
                service.onDestroyed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume of the activity is forwarded to the active creator service under the same
        // two checks as in onDestroy.
        if (IPSDKCreatorService.Companion.isActive()) {
            IPSDKCreatorService service = IPSDKCreatorService.Companion.getService();
            if (service != null) {
                service.onResumed();
            }
        }
    }
}
