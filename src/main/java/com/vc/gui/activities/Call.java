/*
 * Runs the in-call screen for outgoing, incoming and connected calls, and switches its layout as
 * the call moves between states. Most changes pass through update(), which reads the current
 * CallState from the conference manager and hands it to handleCallCommand. handleCallCommand swaps
 * fragments through switchFragment and resizes the camera preview through
 * switchCameraFragmentState. Bus events, key presses, clicks and dialog results all end in
 * conference-manager or JNI calls, followed by another update(). The EventBus subscription,
 * proximity listening, media-route callback and camera work are opened in onResume and closed in
 * onPause, and listenCallbacks requires that pairing. Several static flags and the current
 * orientation are shared between methods, and onStop resets some of them.
 */
package com.vc.gui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vc.VideoChatSDK;
import com.vc.app.App;
import com.vc.data.contacts.MyProfile;
import com.vc.data.contacts.PeerConference;
import com.vc.data.contacts.PeerDescription;
import com.vc.data.enums.AllowShowVideoTypes;
import com.vc.data.enums.CallFragmentType;
import com.vc.data.enums.CallRejectCause;
import com.vc.data.enums.CallState;
import com.vc.data.enums.CameraPreviewState;
import com.vc.data.enums.ChatState;
import com.vc.data.enums.JniConferenceType;
import com.vc.data.enums.ParticipantRole;
import com.vc.data.enums.PeerStatus;
import com.vc.data.enums.UserGridType;
import com.vc.data.gui.GridLayoutParams;
import com.vc.data.gui.Margin;
import com.vc.data.preference.PreferencesManager;
import com.vc.gui.activities.contract.CallEventObserver;
import com.vc.gui.dialogs.AlertGenerator;
import com.vc.gui.dialogs.AlertPeerDialogFragment;
import com.vc.gui.dialogs.MenuDialogFragment;
import com.vc.gui.fragments.AddUsersToConferenceSmallFragment;
import com.vc.gui.fragments.GridUserSelectFragment;
import com.vc.gui.logic.actions.ContactActions;
import com.vc.gui.logic.adapters.AddToConferenceContactsAdapter;
import com.vc.gui.views.AimView;
import com.vc.gui.views.AvatarView;
import com.vc.gui.views.CameraView14;
import com.vc.hwlib.DeviceInfo;
import com.vc.hwlib.display.DeviceScreenInfo;
import com.vc.hwlib.display.ProximityScreenLockHelper;
import com.vc.hwlib.sensors.ProximitySensorBlacklist;
import com.vc.hwlib.video.CameraAPI2Manager;
import com.vc.intent.EventAudioOutChanged;
import com.vc.intent.EventCallRejected;
import com.vc.intent.EventCameraStateChanged;
import com.vc.intent.EventCameraTaskFinished;
import com.vc.intent.EventCaptureModeChanged;
import com.vc.intent.EventCentrateImage;
import com.vc.intent.EventConferenceChangeRoleRequest;
import com.vc.intent.EventConferenceEntryRequest;
import com.vc.intent.EventConferenceFinish;
import com.vc.intent.EventConferenceRoleNotify;
import com.vc.intent.EventConferenceRoleOffer;
import com.vc.intent.EventConferenceStateChanged;
import com.vc.intent.EventConferenceUsersClicked;
import com.vc.intent.EventHideCameraPreview;
import com.vc.intent.EventLogout;
import com.vc.intent.EventRecordRequestReceived;
import com.vc.intent.EventSDLTouch;
import com.vc.intent.EventUpdatePeerList;
import com.vc.intent.ProximitySensorEvent;
import com.vc.interfaces.ICameraManager;
import com.vc.interfaces.IConferenceManager;
import com.vc.interfaces.IPreferenceHolder;
import com.vc.interfaces.IVibrationManager;
import com.vc.interfaces.IVideoManager;
import com.vc.interfaces.OnFragmentIteractionListener;
import com.vc.interfaces.observer.OnChatActionListener;
import com.vc.interfaces.observer.OnChatPagesLoadFinishedListener;
import com.vc.interfaces.observer.OnConferenceUiEventListener;
import com.vc.interfaces.observer.OnContactActionListener;
import com.vc.interfaces.observer.OnDialogFragmentListener;
import com.vc.jnilib.convention.JniMethodConvention;
import com.vc.listeners.PhoneStateChangeHandler;
import com.vc.model.DeviceModel;
import com.vc.model.IntentStarter;
import com.vc.model.PropertiesChecker;
import com.vc.utils.LibUtils;
import com.vc.utils.OsVersionInfo;
import com.vc.utils.ViewUtils;
import com.vc.utils.contacts.ContactNormalizer;
import com.vc.utils.convertvalues.MeasurementsHelper;
import com.vc.utils.log.TraceHelper;
import com.vc.utils.txt.AppName;
import com.vc.videochat.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides its own views, the activity answers dialog, contact, chat, grid, menu and fragment
 * callbacks through the interfaces listed here. It also registers itself with the SDK as the call
 * event observer in onCreate and unbinds in onDestroy.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class Call extends TCBaseActivity
        implements OnDialogFragmentListener,
                   OnContactActionListener,
                   OnChatActionListener,
                   OnChatPagesLoadFinishedListener, OnConferenceUiEventListener,
                   GridUserSelectFragment.GridUserSelectCallback,
                   View.OnTouchListener,
                   MenuDialogFragment.MenuDialogCallBack,
                   OnFragmentIteractionListener,
                   CallEventObserver
{
    /**
     * Screen orientation, copied from the resource configuration in onCreate and in
     * onConfigurationChanged. selfviewSizeSwitcher and the TOP_BACK layout read it. Because it is
     * static, it holds the value of the last Call instance that wrote it.
     */
    public static int mOrientation;
    /**
     * Delay in milliseconds before performAutoAcceptCall's runnable accepts a ringing call, so 15
     * seconds after RECEIVE_CALL is first handled.
     */
    public static final int AUTO_REPLY_TIMEOUT = 15000;
    /**
     * If a new aim marker arrives sooner than this after the stored aim time, the earlier
     * markers are cleared first.
     */
    private static final long SHOW_AIM_TIMEOUT = 3000; //3sec

    /**
     * Width threshold passed to DeviceScreenInfo.isSmallScreen in onCreate. If the screen counts
     * as small, minimizing the user grid is switched off for the conference manager.
     */
    private static final int LOW_DP_SCREEN_WIDTH = 350;

    public static final int P2PCall = 0;
    private static final String TAG = "Call_Activity";
    private static final boolean PRINT_LOG = true;
    private static final boolean PRINT_CAST_LOG = false;
    private static final String CAST_TAG = "MIRACAST";
    /**
     * Turns the screen off and on from proximity readings. The WindowSource set in the constructor
     * gives it the window, the views it locks and hides, and whether the call counts as
     * audio-only.
     */
    private final ProximityScreenLockHelper mScreenLockHelper = new ProximityScreenLockHelper();

    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        }
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @SuppressLint("NewApi")
        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        }
    };

    protected TextView tvDisplayName;
    protected ImageView mCallTypeImage;
    protected View mCallTitle;
    protected boolean mIsAudioCall = false;
    /**
     * Created during field initialization, so it is ready before isAudioCallPreferred, which is
     * declared further down and reads it in its own initializer.
     */
    public PreferencesManager pm = new PreferencesManager(App.getAppContext());

    /**
     * Set true only when the camera preview reaches the DEFAULT (connected) layout, and set false
     * for TOP_BACK, TOP_FRONT and in onStop. onConfigurationChanged resizes the self view only
     * while it is true.
     */
    public static boolean STATE_CONFERENCE_ROOM_CREATED = false;

    /**
     * Request code passed to ActivityCompat.requestPermissions in onCreate;
     * onRequestPermissionsResult acts only on this code.
     */
    private static final int PERMISSIONS_REQUEST = 5533;

    private ProgressBar mProgressBar;
    private AvatarView mCallAvatar;
    public CameraView14 vgCameraView;
    private ViewGroup vgCamera;
    private View mCallAvatarView;
    private View mCallView;
    /**
     * Set only by proximityCanceller. While it is true, onResume, onPause, onConfigurationChanged
     * and onTouchEvent leave proximity listening off.
     */
    private boolean isDeviceInProximityBlacklist = false;
    /**
     * Decides what the headset hook and end-call keys do in onKeyDown: false accepts and true
     * hangs up. acceptClick sets it when a headset is present; hangupClick and onStop clear it.
     */
    public static boolean isWiredHeadphonesActionSwitcher = false;

    private View mAvatarAnimInternal;
    private View mAvatarAnimExternal;
    private View mCallButtonContainer;
    private ImageButton btnShare;
    private ImageButton btnExpertFlashLight;
    private TextView mConfStartView;
    private View mEarImage;
    private TextView mProximityMessageView;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mSelector;
    /**
     * True while this side has turned expert mode on for the interlocutor. onConfigurationChanged
     * uses it to send the new screen rotation to the peer.
     */
    private boolean mIsExpertModeStarter = false;
    /**
     * Time in milliseconds of the last aim marker, compared with SHOW_AIM_TIMEOUT in
     * handleCentrateEvent.
     */
    private long mLastAimTime = 0;
    private boolean mIsPeerFlashlightOn = false;
    /**
     * Margins for portrait and landscape, built in onCreate from the camera-view and manage-button
     * dimensions. updateUserGrid passes both to UserGridType, which picks the grid layout
     * parameters.
     */
    private Margin mLayoutMarginPortrait;
    private Margin mLayoutMarginLandscape;
    protected PhoneStateChangeHandler phoneStateListener = PhoneStateChangeHandler.getInstance();
    /**
     * Starts true, so ringing cannot restart before the first onResume. onResume sets it false,
     * which lets the next RECEIVE_CALL handling call startRinging exactly once and set it true
     * again.
     */
    private boolean mIsRinging = true;

    /**
     * One-shot guards: after the first accept or hang-up, later calls to acceptClick and
     * hangupClick return false without acting. A hang-up also clears the accept guard, but an
     * accept leaves hang-up possible.
     */
    private boolean mOnceAcceptClick = true;
    private boolean mOnceHangUpClick = true;
    protected CompoundButton cbCamera;


    /**
     * Proximity listening also needs this flag. It is false when the activity starts in landscape
     * or on an sw640dp layout, and onConfigurationChanged sets it again on every rotation.
     */
    private boolean needProximity = true;

    /**
     * The WindowSource callbacks read the fields each time they are called, so the helper sees the
     * views found in onCreate even though these fields are still null when the constructor runs.
     */
    public Call() {
        mScreenLockHelper.setWindowSource(new ProximityScreenLockHelper.WindowSource() {
            @Override
            public Window getScreenWindow() {
                return getWindow();
            }

            @Override
            public View getViewForLock() {
                return mCallView;
            }

            @Override
            public View getViewForDisappear() {
                return mEarImage;
            }

            @Override
            public View getTextView() {
                return mProximityMessageView;
            }

            @Override
            public Call getActivity() {
                return Call.this;
            }

            @Override
            public boolean isAudioCall() {
                if (App.getConfig().isDebug) {
                    Log.i("ProximitySensor",
                        "LockHelper.isAudioCall() --- isAudioCallPreferred:" + String.valueOf(isAudioCallPreferred) + " , mIsAudioCall: "
                            + String.valueOf(mIsAudioCall));
                }
                // The call counts as audio-only if the stored preference is NEVER or the starting
                // intent asked for an audio call.
                return isAudioCallPreferred || mIsAudioCall;
            }
        });
    }

    /**
     * Matches routes that support live audio, live video or remote playback. onResume registers
     * mMediaRouterCallback with this selector and onPause removes it.
     */
    private void initMediaRouteSelector() {
        mSelector = new MediaRouteSelector.Builder().addControlCategory(
            MediaControlIntent.CATEGORY_LIVE_AUDIO).addControlCategory(
            MediaControlIntent.CATEGORY_LIVE_VIDEO).addControlCategory(
            MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
    }

    /**
     * Stops the auto-accept runnable from being posted twice while repeated update() calls keep
     * handling RECEIVE_CALL.
     */
    private boolean mAutoAcceptStarted;
    /**
     * Runs on the App handler after AUTO_REPLY_TIMEOUT. It calls acceptCall directly, so it skips
     * the mOnceAcceptClick guard, and it uses the camera checkbox state read at that moment.
     */
    private Runnable mAcceptCallRunnable = () -> {
        acceptCall(isUseCamera());
    };

    /**
     * Read once when the activity is constructed. A preference change made during the call does
     * not update this field, although several other checks read the preference again.
     */
    private boolean isAudioCallPreferred =
        pm.getPreferredCallType().equals(AllowShowVideoTypes.NEVER.toString());

    /**
     * Sets up views and flags; the call state itself is not read until onResume calls update(). In
     * the audio layout, mCallTitle, mCallTypeImage and tvDisplayName stay null, which is why later
     * methods check them for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        TraceHelper.printTraceMethodName(PRINT_LOG);
        super.onCreate(savedInstanceState);
        keepScreenOn(true);
        configureSdk();
        AlertPeerDialogFragment.hideDialogFragment(this);
        setContentView(R.layout.tc_activity_call);

        String msg = getIntent().getStringExtra(
            getResources().getString(R.string.extra_conference_join_or_create));
        mIsAudioCall = getIntent().getBooleanExtra(
            getResources().getString(R.string.extra_is_audio_call), false);

        // For an audio-only call the camera view is hidden and the toolbar stays. For a video call
        // the toolbar is hidden and the title views are looked up.
        if (pm.getPreferredCallType().equals(AllowShowVideoTypes.NEVER.toString())
            || mIsAudioCall) {
            setActionBarAudioCall();
            findViewById(R.id.vg_camera).setVisibility(View.GONE);
        } else {
            mCallTitle = findViewById(R.id.callTitle);
            mCallTypeImage = (ImageView) findViewById(R.id.iv_call_type);
            tvDisplayName = (TextView) findViewById(R.id.tv_action_bar_title);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            findViewById(R.id.vg_camera).setVisibility(View.VISIBLE);
        }

        mCallView = findViewById(R.id.vg_call);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_hw_wait);
        mOrientation = getResources().getConfiguration().orientation;
        vgCameraView = (CameraView14) findViewById(R.id.vg_camera);

        // RECORD_AUDIO is always added before CAMERA, and CAMERA is added only for video calls.
        // onRequestPermissionsResult depends on this order: with both missing, the camera result
        // is at index 1; with only the camera missing, it is at index 0.
        List<String> permissionsList = new ArrayList<>();
        if (VideoChatSDK.getInstance().isNeedCheckPermission()) {
            if (ContextCompat.checkSelfPermission(App.getAppContext(),
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                permissionsList.add(android.Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(App.getAppContext(),
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED && !mIsAudioCall) {
                permissionsList.add(android.Manifest.permission.CAMERA);
            }
            if (!permissionsList.isEmpty()) {
                String permissions[] = new String[permissionsList.size()];
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = permissionsList.get(i);
                }
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
            }
        }
        cbCamera = (CompoundButton) findViewById(R.id.cb_camera);
        mCallAvatar = (AvatarView) findViewById(R.id.iv_call_avatar);
        vgCamera = (ViewGroup) findViewById(R.id.rl_gl);
        vgCamera.setOnTouchListener(this);
        mCallAvatarView = findViewById(R.id.callAvatarView);
        mCallButtonContainer = findViewById(R.id.rl_call);
        mAvatarAnimInternal = findViewById(R.id.avatarAnimInternal);
        mAvatarAnimExternal = findViewById(R.id.avatarAnimExternal);
        btnShare = (ImageButton) findViewById(R.id.btn_share);
        btnExpertFlashLight = (ImageButton) findViewById(R.id.btn_expert_mode_flashlight);
        mEarImage = findViewById(R.id.im_view_ear);
        mProximityMessageView = (TextView) findViewById(R.id.proximityMessage);
        // The clickable proximity hint is built only when the proximity sensor is not ignored;
        // otherwise the view keeps its layout text.
        if (!getPreferenceHolder().isIgnoreProximitySensor()) {
            mProximityMessageView.setText(
                ViewUtils.getClickableSpan(
                    getResources().getString(R.string.you_are_holding_the_phone_to_your_ear)));
            mProximityMessageView.setLinkTextColor(
                getResources().getColor(R.color.tv_main_text_color));
            mProximityMessageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        mConfStartView = (TextView) findViewById(R.id.conferenceStartText);
        mConfStartView.setText(msg);

        // Before Honeycomb, the call button container is pinned to the top of its parent.
        if (!OsVersionInfo.hasHoneycomb()) {
            RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) mCallButtonContainer.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mCallButtonContainer.setLayoutParams(params);
        }

        showProgress(false);

        // These flags let the call screen show over the lock screen, dismiss the keyguard, turn
        // the screen on and keep it on. keepScreenOn later changes only FLAG_KEEP_SCREEN_ON.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // Example: with a 100 px camera view and a 48 px manage button, portrait gets Margin(0,
        // 48, 0, 48) and landscape gets Margin(100, 0, 48, 0), in the argument order Margin takes.
        int cameraViewSize = MeasurementsHelper.dimenToPx(this, R.dimen.conference_camera_view_width);
        int conferenceManageButtonSize = MeasurementsHelper.dimenToPx(this, R.dimen.conference_manage_button_width);
        mLayoutMarginPortrait = new Margin(0, conferenceManageButtonSize, 0, conferenceManageButtonSize );
        mLayoutMarginLandscape = new Margin(cameraViewSize, 0, conferenceManageButtonSize, 0 );

        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        initMediaRouteSelector();

        boolean isSmallScreen = DeviceScreenInfo.isSmallScreen(LOW_DP_SCREEN_WIDTH);
        getConferenceManager().setMinimizeUserGridAvailable(!isSmallScreen);
        // Starting in landscape, or on a layout where the sw640dp boolean is true, turns proximity
        // off for this activity until a rotation to portrait sets needProximity again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
            getResources().getBoolean(R.bool.sw640dp)) {
            needProximity = false;
        }

        // For video calls, the checkbox is set to match the current camera state. If the camera is
        // off, the preview view is hidden through a posted visibility change.
        if (!mIsAudioCall) {
            cbCamera.setChecked(App.getManagers().getHardware().getVideo().isCameraEnabled());
            if (!cbCamera.isChecked()) {
                updateCameraState(false);
            }
        }
        checkProximityBlacklist();

        // Starts phone-state listening in the conference manager; onDestroy stops it with false.
        App.getManagers().getAppLogic().getConferenceManager().listenerPhoneState(App.getAppContext(), true);
    }

    /**
     * Registers this activity as the SDK's call event observer; unbindCallEventObserver undoes
     * this only when the activity is finishing.
     */
    private void configureSdk() {
        VideoChatSDK.getInstance().provideCallEventObserver(this);
    }

    /**
     * Disables proximity handling if the device's manufacturer and model match a blacklist entry,
     * or if the ignore preference is already set. The loop returns at the first match, so
     * proximityCanceller runs at most once per call.
     */
    private void checkProximityBlacklist() {
        DeviceModel currentDevice = new DeviceModel(DeviceInfo.getDeviceManufacturer(),
            DeviceInfo.getDeviceModel());

        ArrayList<DeviceModel> sensorBlacklist =
            ProximitySensorBlacklist.getInstance().getBlackList();

        for (DeviceModel m : sensorBlacklist) {
            if (m.equals(currentDevice)) {
                proximityCanceller();
                return;
            }
        }

        if (pm.isIgnoreProximitySensor()) {
            proximityCanceller();
        }
    }

    /**
     * Writes the ignore preference as true, so later Call activities skip proximity through that
     * preference even on devices not in the blacklist. It also sets the local flag and clears the
     * ear image resource.
     */
    public void proximityCanceller() {
        pm.setIgnoreProximitySensor(true);
        isDeviceInProximityBlacklist = true;
        ((ImageView) findViewById(R.id.im_view_ear)).setImageResource(0);
    }

    /**
     * Only FLAG_KEEP_SCREEN_ON is changed; the lock-screen and turn-on flags set in onCreate stay.
     */
    private void keepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private IVibrationManager getVibrationManager() {
        return App.getManagers().getHardware().getVibrationManager();
    }

    /**
     * For an audio call, the voice-call fragment is attached again when the activity comes back
     * from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        keepScreenOn(true);

        if (App.getConfig().isDebug) {
            Log.i(TAG, "onRestart()");
        }

        if (mIsAudioCall) {
            switchFragment(CallFragmentType.VOICE_CALL);
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart()");
        super.onStart();
    }

    /**
     * Clears both static flags and the window keep-screen-on flag, and asks the video manager to
     * drop the stored capture mode before the activity stops.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop()");
        isWiredHeadphonesActionSwitcher = false;
        STATE_CONFERENCE_ROOM_CREATED = false;
        getVideo().resetPreviousVideoCaptureMode();
        keepScreenOn(false);
        super.onStop();
    }

    private Handler mCallHandler;
    private Runnable mStartCameraRunnable = new Runnable() {
        @Override
        public void run() {
            if (getCameraManager() != null) {
                vgCameraView.initPreviewHolder();
                getCameraManager().prepareTextureView(vgCameraView.getTextureView());
                getCameraManager().onBackForeground();
            }
        }
    };

    /**
     * Created lazily on the main looper. onDestroy clears its queue only if it was ever created.
     */
    private Handler getCallHandler() {
        if (null == mCallHandler) {
            mCallHandler = new Handler(Looper.getMainLooper());
        }
        return mCallHandler;
    }

    /**
     * With the Camera2 API, the preview holder is set up and its TextureView is given to the
     * camera manager. Otherwise null is passed. Nothing happens if no camera manager exists.
     */
    private void onBackForeground() {
        if (null == getCameraManager()) {
            return;
        }
        boolean isCamera2ApiManagerSelected = isCamera2ApiManagerSelected();
        if (isCamera2ApiManagerSelected) {
            vgCameraView.initPreviewHolder();
        }
        getCameraManager()
            .prepareTextureView(isCamera2ApiManagerSelected ? vgCameraView.getTextureView() : null);
        getCameraManager().onBackForeground();
    }

    /**
     * getCameraApiVersion(false) returning 2 selects the Camera2 path for preview setup and for
     * background handling.
     */
    private static boolean isCamera2ApiManagerSelected() {
        return getVideo().getCameraApiVersion(false) == 2;
    }

    /**
     * Posted through getCallHandler so that, on the Camera2 path, the camera goes into the
     * background on a later main-thread pass instead of inside onPause.
     */
    private Runnable mStopCameraRunnable = () -> {
        if (getCameraManager() != null) {
            getCameraManager().onRunInBackground();
        }
    };

    /**
     * Camera2 background handling is deferred by posting mStopCameraRunnable; the older API is
     * moved to the background right away.
     */
    private void onRunInBackground() {
        if (null == getCameraManager()) {
            return;
        }
        boolean isCamera2ApiManagerSelected = getVideo().getCameraApiVersion(false) == 2;
        if (isCamera2ApiManagerSelected) {
            getCallHandler().post(mStopCameraRunnable);
        } else {
            getCameraManager().onRunInBackground();
        }
    }

    /**
     * Runs after onCreate and after each return to the foreground. It reopens camera preview, the
     * event subscription, proximity and the route callback, then calls update() to draw the
     * current call state.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
        // The camera is resumed only once CAMERA is granted; if the grant arrives later,
        // onRequestPermissionsResult starts the Camera2 executor instead.
        if (ContextCompat.checkSelfPermission(App.getAppContext(),
            android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onBackForeground();
        }

        // Read as null OR (not NEVER AND not audio), since && binds tighter than ||. A null
        // preference short-circuits before equals is called. Example: preference "NEVER" and a
        // video intent gives false, so the video manager is not told to wait for camera start.
        if (getPreferenceHolder().getPreferredCallType() == null
            || !getPreferenceHolder().getPreferredCallType().equals(
            AllowShowVideoTypes.NEVER.toString()) && !mIsAudioCall) {
            App.getManagers().getHardware().getVideo().setWaitForCameraStart(true);
        }

        // Throws if the activity is already registered, so every onResume must follow an onPause
        // that unregistered it.
        listenCallbacks();
        // Setting this back to false lets the RECEIVE_CALL branch of the update() below start
        // ringing again after a resume.
        mIsRinging = false;
        updateAvatar();
        // Listening needs the device to be off the blacklist, the ignore preference to be off, and
        // needProximity to be true; otherwise the helper is told to stop.
        if (!isDeviceInProximityBlacklist) {
            mScreenLockHelper.listenProximity(
                !getPreferenceHolder().isIgnoreProximitySensor() && needProximity);
        } else {
            mScreenLockHelper.listenProximity(false);
        }

        mMediaRouter.addCallback(mSelector, mMediaRouterCallback);

        update();
    }

    private ICameraManager getCameraManager() {
        return App.getManagers().getHardware().getVideo().getCameraManager();
    }

    /**
     * Undoes onResume: proximity off, camera to background, route callback removed, and EventBus
     * unregistered.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        if (!isDeviceInProximityBlacklist) {
            mScreenLockHelper.listenProximity(false);
        }
        onRunInBackground();
        mMediaRouter.removeCallback(mMediaRouterCallback);
        notListenCallbacks();
        super.onPause();
    }

    private static IVideoManager getVideo() {
        return App.getManagers().getHardware().getVideo();
    }

    @Override
    protected void onResumeFragments() {
        Log.i(TAG, "onResumeFragments()");
        super.onResumeFragments();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.i(TAG, "onAttachFragment()");
        super.onAttachFragment(fragment);
    }

    /**
     * Back closes one layer per press: an open chat first, then the add-user list, then the user
     * grid. Only when none is showing does it end the call and finish the activity.
     */
    @Override
    public void onBackPressed() {
        TraceHelper.printTraceMethodName(PRINT_LOG);
        ChatState state = getConferenceManager().getChatState();
        if (state != ChatState.IDLE) {
            getConferenceManager().switchChatShowing(ChatState.IDLE);
        } else if (getConferenceManager().isShowAddUserList()) {
            getConferenceManager().setShowAddUserList(false);
            updateAddUserList();
        } else if (getConferenceManager().isShowUserGrid()) {
            getConferenceManager().setShowUserGridState(false);
            updateUserGrid();
        } else {
            closeConference();
            update();
        }
    }

    /**
     * Releases everything the call still holds: bus registration, camera flashlight, pending
     * handler messages, auto-accept, phone-state listening and the SDK custom button.
     */
    @Override
    protected void onDestroy() {
        notListenCallbacks();
        Log.i(TAG, "onDestroy()");
        if (getCameraManager() != null) {
            if (getCameraManager().isFlashlightModeEnabled()) {
                App.getManagers().getHardware().getVideo().getCameraManager()
                    .commandSetFlashlightMode(false);
            }
        }
        // Passing null removes every pending runnable and message, including a queued
        // mStopCameraRunnable.
        if (null != mCallHandler) {
            mCallHandler.removeCallbacksAndMessages(null);
        }
        // A call refused while the activity was paused never reaches IDLE here.
        cancelAutoAcceptCall();
        App.getManagers().getAppLogic().getConferenceManager().listenerPhoneState(this, false);
        removeCustomButton(VideoChatSDK.getInstance().obtainCustomButton());
        super.onDestroy();
        // Runs after super.onDestroy, so isFinishing tells whether the activity is going away for
        // good.
        unbindCallEventObserver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent()" + intent.toString());
        super.onNewIntent(intent);
    }

    /**
     * While the proximity helper reports the sensor as near, touches are consumed so a face
     * against the screen cannot press anything. When the device is blacklisted, the method returns
     * false without calling super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouchEvent()" + event.toString());
        if (!isDeviceInProximityBlacklist
            && (mScreenLockHelper.isProximityNear() || super.onTouchEvent(event))) {
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        TraceHelper.printTraceMethodName(PRINT_LOG);
        super.onSaveInstanceState(outState);
    }

    /**
     * Hardware call keys map to the same one-shot actions as the on-screen buttons. The stop-like
     * keys end the call through the conference manager without finishing the activity here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        log("keyCode = " + keyCode + " event = " + event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                return true;
            case KeyEvent.KEYCODE_ENDCALL:
            // Example with a wired headset: the first hook press runs acceptClick, which sets the
            // switcher true, and the second press hangs up. Without a headset the switcher stays
            // false, so every press goes to acceptClick, which returns false after the first one.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (!isWiredHeadphonesActionSwitcher) {
                    acceptClick();
                } else {
                    hangupClick();
                }
                return true;
            // These keys call finishCall directly and bypass hangupClick, so its one-shot guards
            // and the switcher are left unchanged.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BREAK:
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
            case KeyEvent.KEYCODE_PROG_RED:
                getConferenceManager().finishCall();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Remaps or acts on a few key-down events. Other keys, and the DPAD and button keys after
     * their action, reach the normal dispatch unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Zoom keys are replaced by volume keys with the same times, action and repeat
                // count, and the result of that dispatch is returned at once.
                case KeyEvent.KEYCODE_ZOOM_IN:
                    return super.dispatchKeyEvent(
                        new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                            KeyEvent.KEYCODE_VOLUME_UP, event.getRepeatCount()));
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    return super.dispatchKeyEvent(
                        new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                            KeyEvent.KEYCODE_VOLUME_DOWN, event.getRepeatCount()));

                // Toggles the camera: the video manager gets the inverted checkbox state first,
                // and then the checkbox is flipped to match.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                    CompoundButton cbCamera = (CompoundButton) findViewById(R.id.cb_camera);
                    App.getManagers().getHardware().getVideo()
                        .setCameraState(!cbCamera.isChecked(), true);
                    cbCamera.setChecked(!cbCamera.isChecked());
                    break;
                // Group calls open the conference chat by its SID; peer-to-peer calls open the
                // chat with the interlocutor.
                case KeyEvent.KEYCODE_BUTTON_X:
                    if (!getConferenceManager().isP2PCall()) {
                        String conferenceSID = getJniManager().GetConferenceSID();
                        showChat("", conferenceSID);
                    } else {
                        showChat(getConferenceManager().getInterlocutorId(), "");
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * store new orientation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        TraceHelper.printTraceMethodName(PRINT_LOG);
        mOrientation = getResources().getConfiguration().orientation;

        // Landscape stops proximity listening. Portrait turns it back on unless the preference
        // says to ignore the sensor. On a blacklisted device, portrait forces needProximity false
        // and landscape leaves it as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!isDeviceInProximityBlacklist) {
                mScreenLockHelper.listenProximity(false);
                needProximity = false;
            }
        } else {
            if (!isDeviceInProximityBlacklist) {
                needProximity = true;
                mScreenLockHelper.listenProximity(
                    !getPreferenceHolder().isIgnoreProximitySensor() && needProximity);
            } else {
                needProximity = false;
            }
        }

        // force is false here, so the grid type and layout parameters are stored but no fragment
        // is updated or attached.
        updateUserGrid(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT,
            getConferenceManager().getShowUserGridType().isMinimized(), false);
        // The small self view is swapped between width×height and height×width only once the
        // conference layout (DEFAULT state) has been reached.
        if (STATE_CONFERENCE_ROOM_CREATED) {
            selfviewSizeSwitcher();
        }
        // The camera's frames turn with the screen.
        getCameraManager().commandUpdateDisplayOrientation();

        // While expert mode is on, the peer gets the new screen rotation value after each
        // configuration change.
        if (mIsExpertModeStarter) {
            App.getManagers().getAppLogic().getJniManager().SendCommandRotate(
                getConferenceManager().getInterlocutorId(),
                DeviceScreenInfo.ScreenRotation.getCurrentScreenRotation().toInt());
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAddUserClick(View view) {
        onUserAddListShowClick(view);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the conference view closes an open chat and is told as EventSDLTouch.
        // Returning false leaves the touch for the view itself.
        Log.i(TAG, "onTouch() View " + v.toString() + " MotionEvent " + event.toString());
        EventBus.getDefault().post(new EventSDLTouch());
        ChatState state = getConferenceManager().getChatState();
        if (!state.equals(ChatState.IDLE)) {
            getConferenceManager().switchChatShowing(ChatState.IDLE);
        }

        return false;
    }

    /**
     * Armed by the first SDL touch while the grid is shown; cleared only when hideUserGrid removes
     * the grid.
     */
    private boolean mIsGridCloseArmed = false;

    /**
     * Two-step close on SDL touches: the first touch while the grid is shown only arms mIsGridCloseArmed, and
     * the second one removes the grid.
     */
    public void hideUserGrid() {
        // If the grid is hidden by another path while armed, the flag stays set, and the first
        // touch after the grid reappears closes it at once.
        if (getConferenceManager().isShowUserGrid() && mIsGridCloseArmed) {
            switchFragment(null, CallFragmentType.USERS_GRID);
            getConferenceManager().setShowUserGridState(false);
            updateAddUserList();
            mIsGridCloseArmed = false;
        } else if (getConferenceManager().isShowUserGrid()) {
            mIsGridCloseArmed = true;
        }
    }

    @Override
    public void showDrawerToggle(boolean isShow) {
    }

    /**
     * Action codes from the SDK: 0 accepts and 1 hangs up, both through the one-shot click guards;
     * any other code returns false.
     */
    @Override
    public boolean apply(int action) {
        switch (action) {
            case 0:
                return acceptClick();
            case 1:
                return hangupClick();
            default:
                return false;
        }
    }

    /**
     * Each constant's ordinal is stored as the dialog type in the alert arguments and turned back
     * into a constant with values()[type] in handleDialogResult, so reordering the constants
     * changes how stored dialogs are read.
     */
    public enum DialogTypes {
        UNKNOWN, ENTRY_REQUEST, RECORD_REQUEST, ROLE_REQUEST
    }

    @Override
    public MenuDialogFragment.MenuDialogConfiguration onConfigureMenuDialog(int dialogId,
        Bundle args) {
        return null;
    }

    /**
     * Start listening to events
     */
    private void listenCallbacks() {
        // The exception makes a second registration without an unregister fail loudly instead of
        // being ignored.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        } else {
            throw new IllegalStateException(TAG + ": This element was been suscribed");
        }
    }

    /**
     * Stop receive events
     */
    private void notListenCallbacks() {
        // Called from onPause and again from onDestroy.
        EventBus.getDefault().unregister(this);
    }

    protected void setActionBarAudioCall() {
    }

    /**
     * EventBus calls every onEventMainThread method of a registered subscriber on the main thread,
     * for the event type in its parameter. These handlers therefore run only between onResume and
     * onPause.
     */
    public void onEventMainThread(EventSDLTouch event) {
        Log.i(TAG, "EventChatMessageReceived");
        hideUserGrid();
    }

    public void onEventMainThread(EventCaptureModeChanged e) {
        vgCameraView.requestLayout();
        vgCameraView.invalidate();
    }

    public void onEventMainThread(EventRecordRequestReceived event) {
        Log.i(TAG, "EventRecordRequestReceived");
        handleRecordRequest(event);
    }

    /**
     * The volume keys are moved to the new stream only if it really changed and is a concrete
     * stream rather than USE_DEFAULT_STREAM_TYPE.
     */
    public void onEventMainThread(EventAudioOutChanged event) {
        Log.i(TAG, "EventAudioOutChanged");
        if ((event.oldStream != event.newStream) && (event.newStream != AudioManager.USE_DEFAULT_STREAM_TYPE)) {
            setVolumeControlStream(event.newStream);
        }
    }

    /**
     * The preview is hidden only in cardboard mode; handleCallCommand posts this event itself when
     * it switches to the cardboard view.
     */
    public void onEventMainThread(EventHideCameraPreview event) {
        Log.i(TAG, "EventHideCameraPreview");
        if (getPreferenceHolder().isUseCardBoard().equals("1")) {
            vgCameraView.post(new Runnable() {
                @Override
                public void run() {
                    vgCameraView.setVisibility(View.GONE);
                }
            });
        }
    }

    public void onEventMainThread(EventConferenceEntryRequest event) {
        Log.i(TAG, "EventConferenceEntryRequest");
        handleEntryRequest(event);
    }

    public void onEventMainThread(EventConferenceChangeRoleRequest event) {
        Log.i(TAG, "EventConferenceChangeRoleRequest");
        handleRoleRequest(event);
    }

    public void onEventMainThread(EventConferenceRoleOffer event) {
        Log.i(TAG, "EventConferenceRoleOffer");
        handleRoleOffer(event);
    }

    /**
     * Any exception from update() is printed and swallowed, so one failed refresh does not stop
     * the event from being delivered.
     */
    public void onEventMainThread(EventConferenceStateChanged event) {
        Log.i(TAG, "EventConferenceStateChanged");
        try {
            update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(EventConferenceRoleNotify event) {
        Log.i(TAG, "EventConferenceRoleNotify");
        updateGridFragmentContacts();
    }

    /**
     * Both the role and peer-list events refresh the contacts of whichever grid and add-user
     * fragments exist.
     */
    public void onEventMainThread(EventUpdatePeerList event) {
        Log.i(TAG, "EventConferenceRoleNotify");
        updateGridFragmentContacts();
    }

    /**
     * Logging out ends the call and finishes the activity through closeConference.
     */
    public void onEventMainThread(EventLogout event) {
        Log.i(TAG, "Receive EventLogout");
        closeConference();
    }

    public void onEventMainThread(EventCentrateImage event) {
        handleCentrateEvent(event);
    }

    public void onEventMainThread(EventConferenceUsersClicked event) {
        Log.i(TAG, "EventConferenceUserClicked");
        updateUserGrid();
    }

    /**
     * Handle event about finish of camera task
     */
    public void onEventMainThread(EventCameraTaskFinished event) {
        Log.i(TAG, "EventCameraTaskFinished");
        // Camera state info is refreshed before update(), so finishByState sees the current idle
        // state of the camera manager.
        updateCameraInfo();
        try {
            update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the video manager's camera state rather than the checkbox, and posts the visibility
     * change to the preview view.
     */
    public void onEventMainThread(EventCameraStateChanged event) {
        Log.i(TAG, "EventCameraStateChanged");
        updateCameraState(App.getManagers().getHardware().getVideo().isCameraEnabled());
    }

    /**
     * The call has ended, so the activity finishes.
     */
    public void onEventMainThread(EventConferenceFinish event) {
        Log.i("RateUsDialog", "EventConferenceFinish. Duration " + event.getDuration());
        finish();
    }

    /**
     * A disabled sensor hides the hint text and stops proximity; an enabled event is ignored.
     */
    public void onEventMainThread(ProximitySensorEvent event) {
        if (!event.isEnabled() && mProximityMessageView != null) {
            mProximityMessageView.setVisibility(View.GONE);
            mScreenLockHelper.listenProximity(false);
            mScreenLockHelper.disableProximity();
        }
    }

    /**
     * Does nothing in the audio layout, where mCallTitle is null. Otherwise the avatar view is
     * shown or hidden together with the title.
     */
    private void showTitle() {
        if (mCallTitle != null) {
            mCallTitle.setVisibility(View.VISIBLE);
            mCallAvatarView.setVisibility(View.VISIBLE);
        }
    }

    private void hideTitle() {
        if (mCallTitle != null) {
            mCallTitle.setVisibility(View.GONE);
            mCallAvatarView.setVisibility(View.GONE);
        }
    }

    /**
     * Pulses two rings around the avatar: outgoing colors for TOP_FRONT and incoming colors for
     * TOP_BACK. DEFAULT starts nothing. The animations restart each other in a loop that ends only
     * when stopAvatarAnimation clears them.
     */
    private void startAvatarAnimation(CameraPreviewState state) {
        if (!state.equals(CameraPreviewState.DEFAULT)) {
            if (state.equals(CameraPreviewState.TOP_FRONT)) {
                mAvatarAnimInternal.setBackgroundResource(
                    R.drawable.tc_bg_call_anim_internal_outgoing);
                mAvatarAnimExternal.setBackgroundResource(
                    R.drawable.tc_bg_call_anim_external_outgoing);
            }
            if (state.equals(CameraPreviewState.TOP_BACK)) {
                mAvatarAnimInternal.setBackgroundResource(
                    R.drawable.tc_bg_call_anim_internal_incoming);
                mAvatarAnimExternal.setBackgroundResource(
                    R.drawable.tc_bg_call_anim_external_incoming);
            }

            final Animation animInInternal =
                AnimationUtils.loadAnimation(Call.this, R.anim.tc_call_anim_fade_in);
            final Animation animInExternal =
                AnimationUtils.loadAnimation(Call.this, R.anim.tc_call_anim_fade_in);
            final Animation animOutExternal =
                AnimationUtils.loadAnimation(Call.this, R.anim.tc_call_anim_fade_out);
            int animationDuration = getResources().getInteger(R.integer.call_animation_duration);

            // The outer ring's fade-in is delayed by half the configured duration; for example, a
            // duration of 1000 gives an offset of 500 ms, with integer division dropping any odd
            // millisecond.
            animInExternal.setStartOffset(animationDuration / 2);
            // When the outer fade-in ends, the outer ring fades out, and the end of that fade-out
            // restarts both fade-ins. The same Animation objects are reused on every cycle.
            animInExternal.setAnimationListener(new ViewUtils.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mAvatarAnimExternal.setVisibility(View.INVISIBLE);
                    mAvatarAnimExternal.startAnimation(animOutExternal);
                }
            });

            animOutExternal.setStartOffset(animationDuration / 2);
            animOutExternal.setAnimationListener(new ViewUtils.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mAvatarAnimInternal.setVisibility(View.VISIBLE);
                    mAvatarAnimInternal.startAnimation(animInInternal);
                    mAvatarAnimExternal.setVisibility(View.VISIBLE);
                    mAvatarAnimExternal.startAnimation(animInExternal);
                }
            });

            mAvatarAnimInternal.setVisibility(View.VISIBLE);
            mAvatarAnimInternal.startAnimation(animInInternal);
            mAvatarAnimExternal.setVisibility(View.VISIBLE);
            mAvatarAnimExternal.startAnimation(animInExternal);
        }
    }

    /**
     * Clears both ring animations; called when the layout reaches DEFAULT.
     */
    private void stopAvatarAnimation() {
        mAvatarAnimInternal.clearAnimation();
        mAvatarAnimExternal.clearAnimation();
    }

    /**
     * Toggles expert mode, vibrates with the ON or OFF pattern, sends the new state to the
     * interlocutor, and shows the peer-flashlight button only while the mode is on.
     */
    public void onExpertModeClick(View v) {
        if (!mIsExpertModeStarter){
            mIsExpertModeStarter=true;
            getVibrationManager().vibrate(IVibrationManager.VibrationType.EXPERT_MODE_ON);

        }else{
            mIsExpertModeStarter=false;
            getVibrationManager().vibrate(IVibrationManager.VibrationType.EXPERT_MODE_OFF);

        }
        Log.e(TAG,"ToPeerId "+ getConferenceManager().getInterlocutorId()+" IsExpertMode "+mIsExpertModeStarter);
        App.getManagers().getAppLogic().getJniManager()
            .SendCommandExpertMode(getConferenceManager().getInterlocutorId(),
                mIsExpertModeStarter);

        btnExpertFlashLight.setVisibility(mIsExpertModeStarter? View.VISIBLE: View.GONE);
    }

    /**
     * Flips the stored peer-flashlight state and sends it to the interlocutor; the local camera
     * flashlight is not touched.
     */
    public void onExpertModeFalshLightClick(View v) {
        if (!mIsPeerFlashlightOn){
            mIsPeerFlashlightOn =true;
        }else {
            mIsPeerFlashlightOn =false;
        }
        App.getManagers().getAppLogic().getJniManager()
            .SendCommandCameraFlash(getConferenceManager().getInterlocutorId(),
                mIsPeerFlashlightOn);
    }

    /**
     * Places an aim marker over the camera area at the peer's point. The coordinates are scaled by
     * screen size over 1000; for example, x = 500 on a 1080-pixel-wide screen lands at 540.
     */
    private void handleCentrateEvent(EventCentrateImage event) {
        Point screenSize = DeviceScreenInfo.getRealSize();
        Log.i(TAG, "EventCentrateImage.  Coordinate [x= " + (event.getX() * screenSize.x / 1000)
            + " y= " + (event.getY() * screenSize.y / 1000) + "]");
        View aimView = new AimView(
            vgCamera.getContext(), event.getX() * screenSize.x / 1000, event.getY() * screenSize.y / 1000);
        // Any non-null tag marks the view as an aim marker; the clearing loop below removes every
        // child of vgCamera with a non-null tag.
        aimView.setTag(new Object());

        long currentTime = System.currentTimeMillis();
        // Past the 3 s window the aim time is reset and earlier markers stay until their own
        // delayed removal.
        if (currentTime - mLastAimTime >= SHOW_AIM_TIMEOUT) {
            mLastAimTime = currentTime;
        } else {
            mLastAimTime = currentTime;
            // Walks from the last child down so removals do not shift the indexes not yet visited.
            // Example: markers at 0 ms and 1000 ms, so the second clears the first at once.
            for (int i = vgCamera.getChildCount() - 1; i >= 0; i--) {
                View v = vgCamera.getChildAt(i);
                if (v.getTag() != null) {
                    vgCamera.removeView(v);
                }
            }
        }
        vgCamera.addView(aimView);
        // Each marker removes itself after 2500 ms. If it was already cleared, removeView finds no
        // such child and does nothing.
        vgCameraView.postDelayed(() -> vgCamera.removeView(aimView), 2500);
    }

    /**
     * Turns a call state into a layout: fragments to show or drop, title and avatar visibility,
     * the volume stream, the camera preview position, and auto-accept scheduling. update() calls
     * it on every refresh, so each branch may run many times for the same state.
     */
    private void handleCallCommand(CallState command) {
        log("Type call is " + command);
        final boolean isP2PCall = getConferenceManager().isP2PCall();
        log("ConferenceType " + getJniManager().GetConferenceType());
        switch (command) {
            case CONFERENCE:
                cancelAutoAcceptCall();
                showProgress(false);
                mConfStartView.setVisibility(View.GONE);
                hideTitle();
                setVolumeControlStream(
                    App.getManagers().getHardware().getAudio().getOutputStream()
                );
                // Read as (not NEVER AND not audio) OR not private. Example: an audio-only group
                // conference still takes the video branch because its type is not CT_PRIVATE,
                // while an audio-only private call goes to the voice branch.
                if (!getPreferenceHolder().getPreferredCallType().equals(AllowShowVideoTypes.NEVER.toString())
                    && !mIsAudioCall || getJniManager()
                    .GetConferenceType() != JniConferenceType.CT_PRIVATE.ordinal()) {
                    // Cardboard mode applies only to private calls with the cardboard preference
                    // set to "1". It goes fullscreen, hides the buttons and avatar, and posts
                    // EventHideCameraPreview.
                    if (getPreferenceHolder().isUseCardBoard().equals("1") && getJniManager()
                        .GetConferenceType() == JniConferenceType.CT_PRIVATE.ordinal()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        switchFragment(CallFragmentType.CARDBOARD_VIEW,
                            CallFragmentType.RECEIVE_CALL,
                            CallFragmentType.CONFERENCE_GL_VIEW);
                        EventBus.getDefault().post(new EventHideCameraPreview());
                        mCallButtonContainer.setVisibility(View.GONE);
                        mCallAvatarView.setVisibility(View.GONE);
                        // A square of the camera-view width, anchored bottom-left; the hide event
                        // posted above then sets the preview to GONE.
                        RelativeLayout.LayoutParams cardBoardParams =
                            new RelativeLayout.LayoutParams(
                                (int) getResources()
                                    .getDimension(R.dimen.conference_camera_view_width),
                                (int) getResources()
                                    .getDimension(R.dimen.conference_camera_view_width));

                        cardBoardParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        cardBoardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        vgCameraView.setLayoutParams(cardBoardParams);
                    } else {
                        // A normal video call: fullscreen GL view, and the camera preview moves to
                        // its small DEFAULT corner.
                        Log.e(TAG, "VideoCall");
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        switchFragment(CallFragmentType.CONFERENCE_GL_VIEW,
                            CallFragmentType.RECEIVE_CALL,
                            CallFragmentType.PLACE_CALL);
                        switchCameraFragmentState(CameraPreviewState.DEFAULT);
                    }
                } else {
                    // The voice fragment replaces the ringing, GL and placing fragments, and the
                    // avatar view is hidden.
                    Log.e(TAG, "VoiceCall");
                    switchFragment(CallFragmentType.VOICE_CALL, CallFragmentType.RECEIVE_CALL,
                        CallFragmentType.CONFERENCE_GL_VIEW,
                        CallFragmentType.PLACE_CALL);
                    mCallAvatarView.setVisibility(View.GONE);
                }
                // The SDK's custom button is added once the call is connected; removeCustomButton
                // takes it off in onDestroy.
                addCustomButton(VideoChatSDK.getInstance().obtainCustomButton());
                break;
            // An outgoing call uses the default volume stream, the outgoing arrow icon and the
            // full-screen camera preview with the avatar at the top right.
            case PLACE_CALL:
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                if (mCallTypeImage != null) {
                    Log.e(TAG, "ImageView ID " + mCallTypeImage.getId() + "Visibility " + mCallTypeImage
                        .getVisibility());
                    mCallTypeImage.setImageResource(R.drawable.tc_ic_call_out);
                    Log.e(TAG, "Set setCallType image");
                }

                // Both branches attach the same fragments; they differ only in showing the
                // conference-start text for group calls.
                if (isP2PCall) {
                    mConfStartView.setVisibility(View.GONE);
                    showTitle();

                    switchFragment(CallFragmentType.PLACE_CALL, CallFragmentType.RECEIVE_CALL,
                        CallFragmentType.CONFERENCE_GL_VIEW);

                } else {
                    mConfStartView.setVisibility(View.VISIBLE);
                    showTitle();

                    switchFragment(CallFragmentType.PLACE_CALL, CallFragmentType.RECEIVE_CALL,
                        CallFragmentType.CONFERENCE_GL_VIEW);
                }

                switchCameraFragmentState(CameraPreviewState.TOP_FRONT);
                break;
            // An incoming call: the title shows only for video calls, the incoming icon is set,
            // and the preview takes the TOP_BACK layout with the avatar at the top left.
            case RECEIVE_CALL:
                mConfStartView.setVisibility(View.GONE);
                if (pm.getPreferredCallType().equals(AllowShowVideoTypes.NEVER.toString())
                    || mIsAudioCall) {
                    hideTitle();
                } else {
                    showTitle();
                }

                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                if (mCallTypeImage != null) {
                    mCallTypeImage.setImageResource(R.drawable.tc_ic_call_in);
                }

                switchFragment(CallFragmentType.RECEIVE_CALL, CallFragmentType.PLACE_CALL,
                    CallFragmentType.CONFERENCE_GL_VIEW);

                switchCameraFragmentState(CameraPreviewState.TOP_BACK);
                // startRinging runs at most once between two onResume calls, even though
                // RECEIVE_CALL is handled on every update().
                if (!mIsRinging) {
                    mIsRinging = true;
                    App.getManagers().getAppLogic().getConferenceManager().startRinging();
                }
                // Auto-accept is scheduled on RECEIVE_CALL and cancelled on CONFERENCE, IDLE and
                // destroy.
                performAutoAcceptCall();
                break;
            // Cancels auto-accept and removes the ringing, placing and GL fragments. Closing the
            // activity is left to update().
            case IDLE:
                cancelAutoAcceptCall();
                mConfStartView.setVisibility(View.GONE);
                hideTitle();
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

                switchFragment(null, CallFragmentType.RECEIVE_CALL, CallFragmentType.PLACE_CALL,
                    CallFragmentType.CONFERENCE_GL_VIEW);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces whatever the container holds with the SDK view and makes the container visible.
     * Nothing happens if the view or container is missing.
     */
    private void addCustomButton(View v) {
        if (null == v) {
            return;
        }
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.button_contanier);
        if (null == relativeLayout) {
            return;
        }
        relativeLayout.removeAllViews();
        relativeLayout.setVisibility(View.VISIBLE);
        relativeLayout.addView(v);
    }

    /**
     * Detaches only the given SDK view and leaves the container's visibility as it is.
     */
    private void removeCustomButton(View v) {
        if (null == v) {
            return;
        }
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.button_contanier);
        if (null == relativeLayout) {
            return;
        }
        relativeLayout.removeView(v);
    }

    /**
     * Posts the accept runnable once per ringing period, and only when the auto-reply preference
     * is on.
     */
    private void performAutoAcceptCall() {
        if (pm.isAutoReplyCall() && !mAutoAcceptStarted) {
            mAutoAcceptStarted = true;
            App.getHandler().postDelayed(mAcceptCallRunnable,
                AUTO_REPLY_TIMEOUT);
        }
    }

    /**
     * Cancellation also reads the auto-reply preference, so both the preference and the started
     * flag must be true for the runnable to be removed.
     */
    private void cancelAutoAcceptCall() {
        if (pm.isAutoReplyCall() && mAutoAcceptStarted) {
            mAutoAcceptStarted = false;
            App.getHandler().removeCallbacks(mAcceptCallRunnable);
        }
    }

    /**
     * Visibility is changed through the preview view's own queue, so callers on any thread get it
     * applied on the UI thread after any pending layout.
     */
    private void updateCameraState(final boolean cameraEnabled) {
        vgCameraView.post(() -> {
            vgCameraView.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
            vgCameraView.requestLayout();
        });
    }

    /**
     * Loads the avatar for the current interlocutor id each time the activity resumes.
     */
    private void updateAvatar() {
        final String peerId = getConferenceManager().getInterlocutorId();
        Log.d("AvatarProblem", "updateAvatar: " + peerId);
        mCallAvatar.setPeerId(peerId, true);
    }

    /**
     * Shown only for a public conference owned by this user that is not peer-to-peer and has a
     * public conference URL configured.
     */
    private void updateShareButton() {
        boolean show = getConferenceManager().isConference()
            && getConferenceManager().isConferenceOwner()
            && getConferenceManager().isPublicConference()
            && !TextUtils.isEmpty(PropertiesChecker.getUrlPublicConference())
            && !getConferenceManager().isP2PCall();
        btnShare.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateCameraInfo() {
        App.getManagers().getHardware().getVideo().updateCameraStateInfo();
    }

    private IPreferenceHolder getPreferenceHolder() {
        return App.getManagers().getData().getPreferenceHolder();
    }

    /**
     * Central refresh called after resumes, clicks, permission results and state events; it
     * redraws from the manager's state rather than from any state kept in this class.
     */
    private void update() {
        final CallState callState = getConferenceManager().getCallState();
        handleCallCommand(callState);
        updateDisplayName();
        updateUserGrid();
        updateShareButton();
        // In IDLE, the progress bar is hidden unless finishByState returns true. If the
        // phone-state handler also reports an idle telephony state, the activity finishes.
        if (callState == CallState.IDLE) {
            if (!finishByState()) {
                showProgress(false);
            }
            if (phoneStateListener != null) {
                if (phoneStateListener.isCallStateIdle()) {
                    finish();
                }
            }
        }
    }

    public void onAcceptClick(View view) {
        acceptClick();
    }

    public void onHangupClick(View view) {
        hangupClick();
    }

    /**
     * Applies a user-chosen minimize value at the current orientation and forces the grid fragment
     * to refresh.
     */
    private void resizeUserGrid(boolean minimize) {
        int orientation = getResources().getConfiguration().orientation;
        updateUserGrid(orientation == Configuration.ORIENTATION_PORTRAIT, minimize, true);
    }

    /**
     * Keeps the stored minimize choice and forces a refresh at the current orientation.
     */
    private void updateUserGrid() {
        int orientation = getResources().getConfiguration().orientation;
        updateUserGrid(orientation == Configuration.ORIENTATION_PORTRAIT,
            this.getConferenceManager().getShowUserGridType().isMinimized(),
            true);
    }

    /**
     * When the grid is shown, the grid type and layout parameters are worked out from orientation,
     * minimize availability and the minimize request, and stored in the conference manager. When
     * it is hidden, the grid and the add-user list are both taken down.
     */
    private void updateUserGrid(boolean isPortrait, boolean minimize, boolean force) {
        boolean minimizeUserGridAvailable =
            this.getConferenceManager().isMinimizeUserGridAvailable();
        TraceHelper.printTraceMethodName(
            "isShowUserGrid = " + this.getConferenceManager().isShowUserGrid()
                + " minimizeUserGridAvailable = " + minimizeUserGridAvailable);
        if (this.getConferenceManager().isShowUserGrid()) {
            UserGridType userGridType =
                UserGridType.getType(isPortrait, minimizeUserGridAvailable, minimize);
            TraceHelper.printTraceMethodName("userGridType = " + userGridType);
            this.getConferenceManager().setShowUserGridType(userGridType);
            GridLayoutParams gridLayoutParams = userGridType
                .getGridLayoutParams(mLayoutMarginPortrait, mLayoutMarginLandscape);
            this.getConferenceManager().setUserGridParams(gridLayoutParams);
            TraceHelper.printTraceMethodName("gridLayoutParams = " + gridLayoutParams);
            // The visible grid fragment is refreshed in place if it accepts the new mode.
            // Otherwise the fragment is attached or created.
            if (force) {
                boolean updated = updateGridFragmentUi();
                if (!updated) {
                    switchFragment(CallFragmentType.USERS_GRID);
                }
            }
        } else {
            // Hiding the grid also clears the add-user flag, so updateAddUserList removes that
            // fragment too.
            switchFragment(null, CallFragmentType.USERS_GRID);
            this.getConferenceManager().setShowAddUserList(false);
            updateAddUserList();
        }
    }

    /**
     * Does nothing in the audio layout, where tvDisplayName is null. A known interlocutor shows
     * its short id; otherwise the avatar is hidden and the server conference name is shown.
     */
    private void updateDisplayName() {
        if (tvDisplayName != null) {
            String peerName = getConferenceManager().getInterlocutorName();
            String conferenceName;
            if ((null != peerName) && !peerName.equals("")) {
                // The "#tel:" prefix is trimmed from the short peer id before display.
                conferenceName = ContactNormalizer.trimCallPrefix("#tel:",
                    getJniManager().GetShortPeerId(peerName));
            } else {
                mCallAvatarView.setVisibility(View.GONE);
                conferenceName = getServerConferenceName();
            }

            tvDisplayName.setText(conferenceName);
            tvDisplayName.setSelected(true);
        }
    }

    /**
     * Example: conference name "Room" and display name "Host" give "Room , Host". An empty
     * conference name gives just the display name, and an empty display name gives just "Room".
     */
    private String getServerConferenceName() {
        StringBuilder name = new StringBuilder();
        String conferenceName = LibUtils.getInstance().getConferenceName();
        String conferenceId = LibUtils.getInstance().getConferenceSID();
        String displayName = LibUtils.getInstance().getDisplayName(conferenceId);
        if (!TextUtils.isEmpty(conferenceName)) {
            name.append(conferenceName);
            if ((null != displayName) && !displayName.equals("")) {
                name.append(" , ").append(displayName);
            }
        } else {
            name.append(displayName);
        }
        return name.toString();
    }

    private void showProgress(boolean show) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Attaches or removes the add-user fragment to match the manager's flag.
     */
    private void updateAddUserList() {
        if (this.getConferenceManager().isShowAddUserList()) {
            switchFragment(CallFragmentType.USERS_ADD_LIST);
        } else {
            switchFragment(null, CallFragmentType.USERS_ADD_LIST);
        }
    }

    /**
     * Stores the preview state in the conference manager, then lays out the camera view and the
     * avatar for it. Example: if the action bar height is 112 px and 10 dp is 20 px, TOP_BACK puts
     * the avatar at left 20 px, top 132 px.
     */
    private void switchCameraFragmentState(CameraPreviewState state) {
        RelativeLayout.LayoutParams createParams;
        getConferenceManager().setCameraPreviewState(state);
        int avatarSize = MeasurementsHelper.dimenToPx(this, R.dimen.call_activity_avatar_size);
        int back_margin = MeasurementsHelper.dpToPx(10);
        int abHeight =
            MeasurementsHelper.getDimension(R.dimen.abc_action_bar_default_height_material);

        switch (state) {
            // The connected layout: animations stop, the avatar hides, and the preview shrinks to
            // the bottom-left self view.
            case DEFAULT:
                stopAvatarAnimation();
                mCallAvatarView.setVisibility(View.GONE);
                STATE_CONFERENCE_ROOM_CREATED = true;
                selfviewSizeSwitcher();
                break;
            case TOP_BACK:
                STATE_CONFERENCE_ROOM_CREATED = false;
                mCallAvatarView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams back_params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                // On API 22 and above in portrait, the full-size preview starts just under the
                // action bar, less the 10 dp margin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    back_params.setMargins(0, abHeight - back_margin, 0, 0);
                }

                vgCameraView.setLayoutParams(back_params);

                // The same variable is reused for the avatar's own parameters: avatar-sized,
                // top-left, below the action bar.
                back_params = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
                back_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                back_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                back_params.setMargins(back_margin, abHeight + back_margin, 0, 0);

                mCallAvatarView.setLayoutParams(back_params);
                startAvatarAnimation(state);
                break;
            // For an outgoing call, the avatar shows only for a private peer-to-peer call and sits
            // top-right below the action bar.
            case TOP_FRONT:
                STATE_CONFERENCE_ROOM_CREATED = false;
                boolean isP2PCall =
                    (getJniManager().GetConferenceType() == JniConferenceType.CT_PRIVATE.ordinal());
                mCallAvatarView.setVisibility(isP2PCall ? View.VISIBLE : View.GONE);
                RelativeLayout.LayoutParams top_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
                vgCameraView.setLayoutParams(top_params);

                top_params = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
                top_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                top_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                top_params.setMargins(0, abHeight + back_margin, back_margin, 0);

                mCallAvatarView.setLayoutParams(top_params);
                startAvatarAnimation(state);
                break;
            // Only the preview size changes; the avatar and the static flag stay as they were.
            case FULL_SCREEN:
                createParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

                vgCameraView.setLayoutParams(createParams);
                break;
            default:
                break;
        }
    }

    /**
     * Sizes the self view from the dimension resources and swaps them in landscape. Example:
     * 120×160 in portrait becomes 160×120 in landscape, anchored bottom-left.
     */
    private void selfviewSizeSwitcher() {
        int w =
            (int) getResources().getDimension(R.dimen.conference_camera_view_width);
        int h =
            (int) getResources().getDimension(R.dimen.conference_camera_view_height);
        RelativeLayout.LayoutParams defaultParams = null;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            defaultParams = new RelativeLayout.LayoutParams(w, h);
        } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            defaultParams = new RelativeLayout.LayoutParams(h, w);
        }

        defaultParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        defaultParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        vgCameraView.setLayoutParams(defaultParams);
    }

    /**
     * finish call
     */
    private boolean closeConference() {
        TraceHelper.printTraceMethodNameIfNeed();
        // The result of finishCall is returned, but the rejection event and finish() happen
        // whatever that result is.
        boolean result = getConferenceManager().finishCall();

        EventBus.getDefault().post(new EventCallRejected());
        finish();
        return result;
    }

    /**
     * Returns true for audio calls, or when no conference is showing and a camera manager exists
     * and is idle. The peer alert dialog is hidden in every case.
     */
    private boolean finishByState() {
        if (mIsAudioCall) {
            AlertPeerDialogFragment.hideDialogFragment(this);
            return true;
        }
        boolean showConference = this.getConferenceManager().isConference();
        ICameraManager cameraManager = App.getManagers().getHardware().getVideo().getCameraManager();
        Log.e(TAG, "CameraManager " + cameraManager);
        boolean cameraFree = (cameraManager != null) && cameraManager.isIdle();
        boolean finishByState = !showConference && cameraFree;
        Log.e(TAG,
            "isShowConference = " + showConference + " cameraFree = " + cameraFree + (finishByState
                ? " finish activity" : " finish no need"));
        AlertPeerDialogFragment.hideDialogFragment(this);
        return finishByState;
    }

    public IConferenceManager getConferenceManager() {
        return App.getManagers().getAppLogic().getConferenceManager();
    }

    /**
     * Builds one transaction that first removes each listed type found by its tag, then shows the
     * requested type. The requested type is attached if already known, or else created through the
     * GUI helper and added to its container. Passing null adds nothing and only detaches.
     */
    private void switchFragment(CallFragmentType addFragmentType,
        CallFragmentType... detachFragmentTypes)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (detachFragmentTypes != null) {
            for (CallFragmentType fragmentType : detachFragmentTypes) {
                String tag = generateFragmentTag(getContainer(fragmentType), fragmentType);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    ft.remove(fragment);
                }
            }
        }
        if (addFragmentType != null) {
            String tag = generateFragmentTag(getContainer(addFragmentType), addFragmentType);

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment != null) {
                ft.attach(fragment);
            } else {
                fragment = App.getGuiHelper().getCallFragment(addFragmentType);
                ft.add(getContainer(addFragmentType), fragment, tag);
            }
        }
        // Allowing state loss lets bus events and permission callbacks change fragments even after
        // the activity state has been saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * The GL, cardboard and voice fragments share rl_gl, which is also vgCamera where aim markers
     * go; every other type uses rl_call.
     */
    private int getContainer(CallFragmentType type) {
        int containerId;
        switch (type) {
            case CONFERENCE_GL_VIEW:
            case CARDBOARD_VIEW:
            case VOICE_CALL:
                containerId = R.id.rl_gl;
                break;
            default:
                containerId = R.id.rl_call;
        }
        return containerId;
    }

    /**
     * Tags have the form "Call_Activity:<container id>:<enum name>", so each type has one tag that
     * getFragment can look up again.
     */
    private String generateFragmentTag(int viewId, CallFragmentType callFragmentType) {
        return TAG + ":" + viewId + ":" + callFragmentType;
    }

    private Fragment getFragment(CallFragmentType type) {
        String tag = generateFragmentTag(getContainer(type), type);
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Shows an accept-or-reject dialog for a recording request; requests with an empty peer id are
     * ignored.
     */
    private void handleRecordRequest(EventRecordRequestReceived event) {
        String peerId = event.getFromPeerId();
        if (!TextUtils.isEmpty(peerId)) {
            String title = getString(R.string.val1_wants_to_record_your_conversation,
                getJniManager().GetDisplayName(peerId));
            AlertPeerDialogFragment.showDialogFragment(this, title, peerId,
                DialogTypes.RECORD_REQUEST.ordinal());
        }
    }

    /**
     * Shows an entry dialog; accepting invites the peer and rejecting turns them away in
     * handleDialogResult.
     */
    private void handleEntryRequest(EventConferenceEntryRequest event) {
        String peerId = event.getPeerId();
        if (!TextUtils.isEmpty(peerId)) {
            String title = getString(R.string.allow_entrance_for_val1,
                getJniManager().GetDisplayName(peerId));
            AlertPeerDialogFragment.showDialogFragment(this, title, peerId,
                DialogTypes.ENTRY_REQUEST.ordinal());
        }
    }

    /**
     * Only requests for the podium role raise a dialog; any other requested role is ignored. The
     * role ordinal goes into the dialog arguments for AcceptRole or RejectRole.
     */
    private void handleRoleRequest(EventConferenceChangeRoleRequest event) {
        String peerId = event.getPeerId();
        if (!TextUtils.isEmpty(peerId)) {
            ParticipantRole role = event.getRole();
            TraceHelper.printTraceMethodName("peerId = " + peerId + " role = " + role);
            if (role == ParticipantRole.PR_PODIUM) {
                String userName = getJniManager().GetDisplayName(peerId);
                String title = getString(R.string.podium_request);
                String text = getString(R.string.val1_wants_to_take_a_podium, userName);
                AlertPeerDialogFragment.showDialogFragment(this, title, text, peerId,
                    role.ordinal(),
                    DialogTypes.ROLE_REQUEST.ordinal());
            }
        }
    }

    /**
     * Only reporter-role offers raise a dialog. They reuse the ROLE_REQUEST type, so
     * handleDialogResult passes the role ordinal to AcceptRole or RejectRole.
     */
    private void handleRoleOffer(EventConferenceRoleOffer event) {
        String peerId = event.getPeerId();
        if (!TextUtils.isEmpty(peerId)) {
            ParticipantRole role = event.getRole();
            TraceHelper.printTraceMethodName("peerId = " + peerId + " role = " + role);
            if (role == ParticipantRole.PR_REPORTER) {
                String userName = getJniManager().GetDisplayName(peerId);
                String title = getString(R.string.podium_proposition);
                String text = getString(R.string.val1_offers_you_to_take_a_podium, userName);
                AlertPeerDialogFragment.showDialogFragment(this, title, text, peerId,
                    role.ordinal(),
                    DialogTypes.ROLE_REQUEST.ordinal());
            }
        }
    }

    /**
     * Static so the result can be handled from the arguments alone. Nothing happens unless the
     * bundle has both "dialog_type" and "peer_id" and the peer id is not empty. Cancelling a
     * dialog counts as a negative answer and sends the reject call.
     */
    public static void handleDialogResult(Bundle bundle, boolean positiveClick) {
        DialogTypes dialogType;
        String peerId;
        int type;
        if ((bundle != null) && bundle.containsKey("dialog_type")
            && bundle.containsKey("peer_id")) {
            peerId = bundle.getString("peer_id");
            if (!TextUtils.isEmpty(peerId)) {
                type = bundle.getInt("dialog_type");
                // The stored int indexes DialogTypes.values() directly; UNKNOWN reaches the
                // default branch and does nothing.
                dialogType = DialogTypes.values()[type];
                switch (dialogType) {
                    case RECORD_REQUEST:
                        if (positiveClick) {
                            App.getManagers().getAppLogic().getJniManager()
                                .AcceptRecordRequest(peerId);
                        } else {
                            App.getManagers().getAppLogic().getJniManager()
                                .RejectRecordRequest(peerId);
                        }
                        break;
                    case ENTRY_REQUEST:
                        if (positiveClick) {
                            App.getManagers().getAppLogic().getJniManager().InvitePeer(peerId);
                        } else {
                            App.getManagers().getAppLogic().getJniManager().RejectPeer(peerId);
                        }
                        break;
                    // The "role" int is the ParticipantRole ordinal stored when the dialog was
                    // shown.
                    case ROLE_REQUEST:
                        int role = bundle.getInt("role");
                        if (positiveClick) {
                            App.getManagers().getAppLogic().getJniManager()
                                .AcceptRole(peerId, role);
                        } else {
                            App.getManagers().getAppLogic().getJniManager()
                                .RejectRole(peerId, role);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Refreshes the grid and add-user fragments if they exist; a missing one is only logged.
     */
    private void updateGridFragmentContacts() {
        Fragment fragment = getFragment(CallFragmentType.USERS_GRID);
        if (fragment != null) {
            ((GridUserSelectFragment) fragment).updateUsers();
        } else {
            Log.e(TAG, "no grid Fragment");
        }
        fragment = getFragment(CallFragmentType.USERS_ADD_LIST);
        if (fragment != null) {
            ((AddUsersToConferenceSmallFragment) fragment).update();
        } else {
            Log.e(TAG, "no grid Fragment");
        }
    }

    /**
     * True only if the grid fragment exists, is visible, and reports that it applied the new mode;
     * any false answer makes updateUserGrid attach the fragment.
     */
    private boolean updateGridFragmentUi() {
        Fragment fragment = getFragment(CallFragmentType.USERS_GRID);
        return fragment != null && fragment.isVisible()
            && ((GridUserSelectFragment) fragment).updateUIMode();
    }

    private JniMethodConvention getJniManager() {
        return App.getManagers().getAppLogic().getJniManager();
    }

    /**
     * The camera is used only while its checkbox is visible and checked; a GONE checkbox means
     * audio.
     */
    private boolean isUseCamera() {
        return cbCamera.getVisibility() != View.GONE && cbCamera.isChecked();
    }

    @Override
    public void onPositiveClick(Bundle args) {
        handleDialogResult(args, true);
    }

    @Override
    public void onNegativeClick(Bundle args) {
        handleDialogResult(args, false);
    }

    @Override
    public void onDialogFragmentCancel(Bundle args) {
        handleDialogResult(args, false);
    }

    @Override
    public void makeCall(String peerId) {
        TraceHelper.printTraceMethodName();
    }

    @Override
    public void showChat(String peerId, String chatId) {
    }

    @Override
    public void showProfile(String peerId) {
        TraceHelper.printTraceMethodName();
    }

    @Override
    public void showCallHistory(String peerId) {
        TraceHelper.printTraceMethodName();
    }

    @Override
    public void onMsgMenu(String msg) {
        Bundle args = new Bundle();
        MenuDialogFragment.showMenuDialog(this, 14, args);
    }

    /**
     * If chat pages fail to load, the chat view falls back to chat selection.
     */
    @Override
    public void onLoadFinished(boolean successfully) {
        if (!successfully) {
            getConferenceManager().switchChatShowing(ChatState.SELECT_CHAT);
        }
    }

    /**
     * Runs a grid menu action on a peer; the peer id is compared with this user's id ignoring
     * case, and the action is applied to self or sent for the other peer.
     */
    @Override
    public void onConferencePeerAction(PeerConference peer, OnConferenceUiEventListener.ConferencePeerAction action) {
        if (peer != null) {
            if (peer.getPeerId() != null) {
                String peerId = peer.getPeerId();
                switch (action) {
                    case ADD_TO_AB:
                        ContactActions.addToAb(this, peerId);
                        break;
                    case BAN:
                        getJniManager().AddToBanList(peerId);
                        break;
                    case CHAT:
                        // Choosing chat on oneself opens the conference chat if a conference SID
                        // exists; any other peer gets a peer-to-peer chat.
                        if (peerId.equalsIgnoreCase(MyProfile.getMyId())) {
                            String conferenceSID = getJniManager().GetConferenceSID();
                            if (!TextUtils.isEmpty(conferenceSID)) {
                                showChat("", conferenceSID);
                            } else {
                                Log.e(TAG, "no conferenceSID");
                            }
                        } else {
                            showChat(peerId, "");
                        }
                        break;
                    case INVITE_TO_PODIUM:
                        // Taking the podium oneself also records the owner's podium state as true;
                        // for others, an invitation is sent.
                        if (peerId.equalsIgnoreCase(MyProfile.getMyId())) {
                            Log.i(TAG, "GotoPodium");
                            getJniManager().GotoPodium();
                            getConferenceManager().setConferenceOwnerPodiumState(true);
                        } else {
                            getJniManager().InviteToPodium(peerId);
                        }
                        break;
                    case KICK:
                        // Kicking oneself ends the call; any other peer is kicked through the JNI
                        // manager.
                        if (peerId.equalsIgnoreCase(MyProfile.getMyId())) {
                            getConferenceManager().finishCall();
                        } else {
                            getJniManager().KickPeer(peerId);
                        }
                        break;
                    case REMOVE_FROM_PODIUM:
                        if (peerId.equalsIgnoreCase(MyProfile.getMyId())) {
                            Log.i(TAG, "LeaveFromPodium");
                            getJniManager().LeaveFromPodium();
                            getConferenceManager().setConferenceOwnerPodiumState(false);
                        } else {
                            getJniManager().KickFromPodium(peerId);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A CompoundButton toggles its checked state before its click listener runs, so the camera
     * gets the new checkbox value.
     */
    public void onCameraClick(View view) {
        App.getManagers().getHardware().getVideo().setCameraState(cbCamera.isChecked(), true);
    }

    /**
     * Sends an invitation text containing this user's public conference URL through the system
     * share intent.
     */
    public void onShareClick(View v) {
        TraceHelper.printTraceMethodName();
        IntentStarter.sendText(this, AppName.format(R.string.i_invite_you_to_connect,
            PropertiesChecker.getUrlPublicConference(MyProfile.getMyId())));
    }

    /**
     * The left and top spinner buttons ask for a non-minimized grid; the right and bottom buttons
     * ask for a minimized one.
     */
    public void onUserGridSpinnetLeftClick(View v) {
        TraceHelper.printTraceMethodName();
        resizeUserGrid(false);
    }

    public void onUserGridSpinnetRightClick(View v) {
        TraceHelper.printTraceMethodName();
        resizeUserGrid(true);
    }

    public void onUserGridSpinnetTopClick(View v) {
        TraceHelper.printTraceMethodName();
        resizeUserGrid(false);
    }

    public void onUserGridSpinnetBottomClick(View v) {
        TraceHelper.printTraceMethodName();
        resizeUserGrid(true);
    }

    public void onUserGridRefresh(View v) {
        TraceHelper.printTraceMethodName();
        updateGridFragmentContacts();
    }

    /**
     * Opening the list is refused with a toast when no contacts can be invited; closing it is
     * always allowed.
     */
    public void onUserAddListShowClick(View v) {
        boolean userListShowing = getConferenceManager().isShowAddUserList();
        List<PeerDescription> peers = AddToConferenceContactsAdapter.getAvailableNotInConferenceList();
        if (!userListShowing && peers.isEmpty()) {
            AlertGenerator.showToast(R.string.no_users_to_invite);
        } else {
            getConferenceManager().setShowAddUserList(!getConferenceManager().isShowAddUserList());
            updateAddUserList();
        }
    }

    /**
     * Refreshes the state, clears the headset switcher and closes both one-shot guards before
     * ending the call, so later accept or hang-up attempts return false.
     */
    public boolean hangupClick() {
        if (mOnceHangUpClick) {
            update();
            isWiredHeadphonesActionSwitcher = false;
            mOnceAcceptClick = false;
            mOnceHangUpClick = false;
            return closeConference();
        }
        return false;
    }

    /**
     * A headset present at accept time makes the next hook or end-call press hang up. The call is
     * accepted with video only if the camera checkbox is visible and checked.
     */
    public boolean acceptClick() {
        if (mOnceAcceptClick) {
            if (App.getManagers().getHardware().getAudio().isAudioHeadSetPresents()) {
                isWiredHeadphonesActionSwitcher = true;
            }
            mOnceAcceptClick = false;
            return acceptCall(isUseCamera());
        }
        return false;
    }

    private void log(String msg) {
        if (PRINT_LOG) {
            Log.i(TAG, "CallActivity  " + msg);
        }
    }

    /**
     * Saves whether the call was taken with video, sets the camera to match, asks the manager to
     * accept, and redraws.
     */
    public boolean acceptCall(boolean withVideo) {
        pm.putLastReceiveWithVideo(withVideo);
        App.getManagers().getHardware().getVideo().setCameraState(withVideo, true);
        boolean result = getConferenceManager().acceptCall();
        update();
        return result;
    }

    /**
     * Receives the answer to the permission request made in onCreate. Outgoing calls are placed
     * from this callback only when that request was made.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
        @NonNull int[] grantResults)
    {
        // An interrupted request comes back with empty arrays and is ignored.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }
        CallState callState = getConferenceManager().getCallState();
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // With both permissions requested, index 1 is CAMERA; granting it starts the
                // Camera2 executor when that API is selected.
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && getVideo().
                    getCameraApiVersion(false) == 2) {
                    CameraAPI2Manager.getInstance().startExecuting();
                }
                // With only CAMERA requested, it sits at index 0, so the same start check is done
                // there.
                if (permissions[0].equals(android.Manifest.permission.CAMERA)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && getVideo().
                        getCameraApiVersion(false) == 2) {
                        CameraAPI2Manager.getInstance().startExecuting();
                    }
                }
                // An outgoing call is placed now, using the peer id from the "id" extra.
                if (callState == CallState.PLACE_CALL) {
                    String peerId = getIntent().getStringExtra("id");
                    // A leading "\\c\\" prefix, three characters long, is dropped before the id is
                    // used.
                    if (peerId.startsWith("\\c\\")) {
                        peerId = peerId.substring(3);
                    }
                    // Joining returns a reject cause; anything other than JOIN_OK hangs up and
                    // shows an invalid-conference toast.
                    if (getIntent().getBooleanExtra("isConference", false)) {
                        final boolean isConferenceHolder =
                            getJniManager().GetStatus(peerId, false) == PeerStatus.MULTIHOST.toInt();
                        final boolean isJoinOk =
                            getJniManager().JoinConference(peerId) == CallRejectCause.JOIN_OK.toInt();
                        if (!isJoinOk) {
                            hangupClick();
                            AlertGenerator.showToast(R.string.conf_create_invalid_conf);
                        }
                    } else {
                        getJniManager().MakeCallP2P(peerId, mIsAudioCall);
                    }
                }
                // On API 22 and above, the layout for the state read before the call was placed is
                // applied again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    handleCallCommand(callState);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a finishing activity drops the SDK observer binding made in configureSdk.
     */
    private void unbindCallEventObserver() {
        if (!isFinishing()) {
            return;
        }
        VideoChatSDK.getInstance().unbindCallEventObserver();
    }
}
