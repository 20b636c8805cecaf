/*
 * Builds a full-screen call screen in code and keeps it in step with the foreground call that
 * CallManager reports. onCreate assembles the view tree once: a top column for the caller, a
 * bottom column for controls, the dialpad, the answer/decline row and the end-call row.
 * updateCallState then redraws from scratch on each pass. It switches visibility between the
 * incoming, in-call and dialpad layouts, restyles the buttons from the call's capabilities and
 * audio route, and acquires or releases the proximity wake lock. onStart registers the activity as
 * a listener and refreshes at once, and onStop unregisters it, so updates arrive only while the
 * screen is started.
 */
package cloud.ixvoro.mobile.phone;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.VideoProfile;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.messages.R;

import insets.WindowInsetsListener;

import androidx.core.view.ViewCompat;

import androidx.core.view.WindowCompat;


/** Full-screen call UI shown over the lock screen for incoming and ongoing calls. */
public class CallActivity extends Activity implements CallUpdateListener {

    /**
     * Views kept as fields because updateCallState changes their text, visibility and style on
     * every refresh after onCreate has built them.
     */
    public TextView nameView, numberView, statusView, labelView, hideButton, heldBannerView, digitsView;
    public LinearLayout inCallControls, dialpadContainer, incomingActions, endCallButton;
    public Chronometer timerView;
    public FrameLayout avatarContainer;
    public CallActionButton muteButton, keypadButton, speakerButton, holdButton, swapButton, addCallButton;
    /**
     * Non-null only while the answer button is pulsing; updateCallState uses null to mean no
     * animation is running.
     */
    public ObjectAnimator pulseAnimator;
    /**
     * The call the caller views were last built for; also chooses the delay before the post-call
     * task runs.
     */
    public Call currentCall;
    /**
     * Name, number and photo joined with "|" for the last call drawn; a different key forces the
     * name, number and avatar to be rebuilt.
     */
    public String lastCallKey = "";
    /**
     * Stays null when the device does not support the proximity screen-off wake lock level, so
     * every use checks for null first.
     */
    public PowerManager.WakeLock proximityWakeLock;
    /**
     * Bound to the main looper so delayed work posted here runs on the UI thread and can touch
     * views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When true and the call is not ringing, the dialpad and digits replace the control grid and
     * avatar.
     */
    public boolean dialpadVisible;
    /**
     * Latch that makes the call-ended teardown run once, however many updates report the call as
     * gone.
     */
    public boolean callEnded;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 27 the lock-screen behaviour goes through LockScreenFlags; older releases fall
        // back to the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenFlags.showWhenLocked(this);
            LockScreenFlags.turnScreenOn(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Content draws behind the system bars; the insets listener added below receives content
        // and bottom so it can keep them clear of the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Root: themed gradient with a soft brighter bloom at the top
        FrameLayout root = new FrameLayout(this);
        int accent = getColor(R.color.accent);
        int accentDeep = getColor(R.color.accent_deep);
        // Three-stop vertical gradient: accentDeep darkened 15% toward black, then 62% toward
        // black, then near-black at the bottom.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{blendColor(accentDeep, 0xFF000000, 0.15f),
                        blendColor(accentDeep, 0xFF000000, 0.62f), 0xFF050807}));

        // Soft radial bloom fading out towards the bottom
        View glow = new View(this);
        GradientDrawable glowDrawable = new GradientDrawable();
        glowDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Keeps the accent's RGB and forces alpha to 0x55 (85 of 255, about a third opaque),
        // fading to fully transparent at the edge.
        glowDrawable.setColors(new int[]{(accent & 0xFFFFFF) | 0x55000000, 0x00000000});
        glowDrawable.setGradientRadius(dpToPx(260));
        // Centre sits halfway across and 28% down, behind the avatar area, rather than in the
        // middle of the screen.
        glowDrawable.setGradientCenter(0.5f, 0.28f);
        glow.setBackground(glowDrawable);
        root.addView(glow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Bottom: call controls, dialpad, incoming actions and the end-call row
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        root.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        ViewCompat.setOnApplyWindowInsetsListener(root, new WindowInsetsListener(this, content, bottom));

        // Held banner (shown while a second call is on hold), tap it to swap
        heldBannerView = createTextView(13, 0xCCFFFFFF, false);
        GradientDrawable bannerBackground = new GradientDrawable();
        // A radius far larger than the view's half-height gives both ends a full semicircle, so
        // the banner is drawn as a pill.
        bannerBackground.setCornerRadius(dpToPx(999));
        bannerBackground.setColor(0x26FFFFFF);
        heldBannerView.setBackground(bannerBackground);
        heldBannerView.setPadding(dpToPx(14), dpToPx(6), dpToPx(14), dpToPx(6));
        heldBannerView.setOnClickListener(new StaticCallClickListener());
        content.addView(heldBannerView, createWrapParams());

        // Label pill
        labelView = createTextView(13, 0xFFFFFFFF, true);
        GradientDrawable pillBackground = new GradientDrawable();
        pillBackground.setCornerRadius(dpToPx(999));
        pillBackground.setColor(0x24FFFFFF);
        labelView.setBackground(pillBackground);
        labelView.setPadding(dpToPx(12), dpToPx(5), dpToPx(12), dpToPx(5));
        labelView.setCompoundDrawablePadding(dpToPx(7));
        LinearLayout.LayoutParams labelParams = createWrapParams();
        labelParams.topMargin = dpToPx(10);
        content.addView(labelView, labelParams);

        // Avatar
        avatarContainer = new FrameLayout(this);
        // Fixed 112 dp square; the oval background and circular outline applied later turn it into
        // a round avatar.
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dpToPx(112), dpToPx(112));
        avatarParams.topMargin = dpToPx(36);
        content.addView(avatarContainer, avatarParams);

        nameView = createTextView(32, 0xFFFFFFFF, false);
        nameView.setMaxLines(2);
        nameView.setLetterSpacing(-0.01f);
        LinearLayout.LayoutParams nameParams = createWrapParams();
        nameParams.topMargin = dpToPx(22);
        content.addView(nameView, nameParams);

        numberView = createTextView(16, 0xB3FFFFFF, false);
        content.addView(numberView, createWrapParams());

        statusView = createTextView(16, 0xB3FFFFFF, false);
        LinearLayout.LayoutParams statusParams = createWrapParams();
        statusParams.topMargin = dpToPx(6);
        content.addView(statusView, statusParams);

        timerView = new Chronometer(this);
        timerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        timerView.setTextColor(0xB3FFFFFF);
        timerView.setFontFeatureSettings("tnum");
        // The timer reuses statusParams, so it gets the same 6 dp top margin and takes the status
        // text's place when swapped in.
        content.addView(timerView, statusParams);

        // DTMF digits, shown above the keypad in the centre
        digitsView = createTextView(30, 0xFFFFFFFF, false);
        digitsView.setSingleLine(true);
        // Truncating at the start keeps the most recently typed digits visible once the string
        // grows wider than the screen.
        digitsView.setEllipsize(TextUtils.TruncateAt.START);
        LinearLayout.LayoutParams digitsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        digitsParams.topMargin = dpToPx(18);
        content.addView(digitsView, digitsParams);

        inCallControls = new LinearLayout(this);
        inCallControls.setOrientation(LinearLayout.VERTICAL);

        LinearLayout controlRow1 = new LinearLayout(this);
        controlRow1.setOrientation(LinearLayout.HORIZONTAL);
        controlRow1.setGravity(Gravity.CENTER);
        LinearLayout controlRow2 = new LinearLayout(this);
        controlRow2.setOrientation(LinearLayout.HORIZONTAL);
        controlRow2.setGravity(Gravity.CENTER);

        muteButton = new CallActionButton(this, R.drawable.ic_call_mute, R.string.call_mute, new CallTaskRunnable(1));
        keypadButton = new CallActionButton(this, R.drawable.ic_call_keypad, R.string.call_keypad, new CallActionRunnable(this, 8));
        speakerButton = new CallActionButton(this, R.drawable.ic_call_speaker, R.string.call_speaker, new CallActionRunnable(this, 0));

        addCallButton = new CallActionButton(this, R.drawable.ic_call_add, R.string.call_add, new CallActionRunnable(this, 1));
        holdButton = new CallActionButton(this, R.drawable.ic_call_hold, R.string.call_hold, new CallActionRunnable(this, 2));
        swapButton = new CallActionButton(this, R.drawable.ic_call_swap, R.string.call_swap, new CallTaskRunnable(this));

        // Each cell has width 0 and weight 1, so each row of three buttons splits its width into
        // equal columns.
        for (CallActionButton row1Button : new CallActionButton[]{muteButton, keypadButton, speakerButton}) {
            controlRow1.addView(row1Button.container, createWeightedParams());
        }
        for (CallActionButton row2Button : new CallActionButton[]{addCallButton, holdButton, swapButton}) {
            controlRow2.addView(row2Button.container, createWeightedParams());
        }
        inCallControls.addView(controlRow1);
        LinearLayout.LayoutParams controlRow2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlRow2Params.topMargin = dpToPx(22);
        inCallControls.addView(controlRow2, controlRow2Params);
        bottom.addView(inCallControls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Dialpad with glass keycaps
        dialpadContainer = new LinearLayout(this);
        dialpadContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        GridLayout keypadGrid = new GridLayout(this);
        // Three columns over the twelve entries below gives a 4×3 phone keypad; keys are placed
        // row by row in array order.
        keypadGrid.setColumnCount(3);
        String[][] keypadKeys = {
                {"1", ""}, {"2", "ABC"}, {"3", "DEF"}, {"4", "GHI"}, {"5", "JKL"}, {"6", "MNO"},
                {"7", "PQRS"}, {"8", "TUV"}, {"9", "WXYZ"}, {"*", ""}, {"0", "+"}, {"#", ""}
        };

        for (String[] key : keypadKeys) {
            String digit = key[0];
            String letters = key[1];
            LinearLayout keyContainer = new LinearLayout(this);
            keyContainer.setOrientation(LinearLayout.VERTICAL);
            keyContainer.setGravity(Gravity.CENTER);
            keyContainer.setBackground(createCircleDrawable(0x1FFFFFFF));

            TextView digitView = createTextView(30, 0xFFFFFFFF, false);
            digitView.setText(digit);
            keyContainer.addView(digitView, createWrapParams());

            // Keys with an empty letter string (1, * and #) get no second line, so their digit
            // sits alone in the centre.
            if (!letters.isEmpty()) {
                TextView letterView = createTextView(10, 0xB3FFFFFF, true);
                letterView.setText(letters);
                letterView.setLetterSpacing(0.18f);
                keyContainer.addView(letterView, createWrapParams());
            }
            // A touch listener is used rather than a click listener, so the handler sees both
            // finger-down and finger-up for each digit.
            keyContainer.setOnTouchListener(new DtmfTouchListener(this, digit));

            GridLayout.LayoutParams keyParams = new GridLayout.LayoutParams();
            keyParams.width = dpToPx(76);
            keyParams.height = dpToPx(76);
            keyParams.setMargins(dpToPx(12), dpToPx(7), dpToPx(12), dpToPx(7));
            keyContainer.setLayoutParams(keyParams);
            keypadGrid.addView(keyContainer);
        }
        dialpadContainer.addView(keypadGrid);
        bottom.addView(dialpadContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Answer/decline row for incoming calls
        incomingActions = new LinearLayout(this);
        incomingActions.setOrientation(LinearLayout.HORIZONTAL);
        incomingActions.setGravity(Gravity.CENTER);
        incomingActions.addView(createActionButton(R.drawable.ic_call_message, R.string.call_message, 0x33FFFFFF, new CallActionRunnable(this, 3), 60), createWeightedParams());
        incomingActions.addView(createActionButton(R.drawable.ic_call_end, R.string.call_decline, 0xFFEF4444, new CallActionRunnable(this, 4), 76), createWeightedParams());
        // The answer cell must stay the last child of incomingActions; updateCallState finds the
        // view to pulse by that position.
        incomingActions.addView(createActionButton(R.drawable.ic_call_answer, R.string.call_answer, 0xFF1FBF5A, new CallActionRunnable(this, 6), 76), createWeightedParams());
        bottom.addView(incomingActions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // End-call row with the Hide link next to it
        LinearLayout endRow = new LinearLayout(this);
        endRow.setOrientation(LinearLayout.HORIZONTAL);
        endRow.setGravity(Gravity.CENTER);
        // An empty weighted spacer, the end button and the Hide link each take a third of the row,
        // which keeps the end button centred.
        endRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // Label resource 0 makes createActionButton skip the text label and use the hang-up string
        // as the circle's content description.
        endCallButton = createActionButton(R.drawable.ic_call_end, 0, 0xFFEF4444, new CallActionRunnable(this, 7), 76);
        endRow.addView(endCallButton, createWeightedParams());
        hideButton = createTextView(16, 0xFFFFFFFF, true);
        hideButton.setText(R.string.call_hide);
        hideButton.setPadding(dpToPx(8), dpToPx(24), dpToPx(8), dpToPx(24));
        hideButton.setOnClickListener(new CallClickListener(1, this));
        endRow.addView(hideButton, createWeightedParams());
        LinearLayout.LayoutParams endRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        endRowParams.topMargin = dpToPx(30);
        bottom.addView(endRow, endRowParams);

        setContentView(root);
        PowerManager powerManager = getSystemService(PowerManager.class);
        if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "example:call-proximity");
        }
        // Handles an answer intent that started the activity; later intents come in through
        // onNewIntent.
        handleAnswerIntent(getIntent());
    }

    // Blend two colors by the given fraction
    public static int blendColor(int from, int to, float fraction) {
        int red = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int green = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int blue = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.rgb(red, green, blue);
    }

    // Create call action button cells
    public final LinearLayout createActionButton(int iconRes, int labelRes, int circleColor, Runnable task, int circleSizeDp) {
        LinearLayout buttonContainer = new LinearLayout(this);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout circleLayout = new FrameLayout(this);
        circleLayout.setBackground(createCircleDrawable(circleColor));
        circleLayout.setElevation(dpToPx(6));
        ImageView iconView = new ImageView(this);
        iconView.setImageResource(iconRes);
        iconView.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
        circleLayout.addView(iconView, new FrameLayout.LayoutParams(dpToPx(circleSizeDp * 0.42f), dpToPx(circleSizeDp * 0.42f), Gravity.CENTER));
        // The click goes on the circle, not on the whole cell, so tapping the label does nothing.
        circleLayout.setOnClickListener(new CallClickListener(0, task));
        buttonContainer.addView(circleLayout, new LinearLayout.LayoutParams(dpToPx(circleSizeDp), dpToPx(circleSizeDp)));

        // With a label, the same string doubles as the circle's content description for
        // accessibility.
        if (labelRes != 0) {
            circleLayout.setContentDescription(getString(labelRes));
            TextView labelView = createTextView(13, 0xE6FFFFFF, false);
            labelView.setText(labelRes);
            LinearLayout.LayoutParams labelParams = createWrapParams();
            labelParams.topMargin = dpToPx(10);
            buttonContainer.addView(labelView, labelParams);
        } else {
            circleLayout.setContentDescription(getString(R.string.call_hang_up));
        }
        return buttonContainer;
    }

    // Convert DP to Pixel
    public final int dpToPx(float dp) {
        // Scales by the screen density and rounds to the nearest pixel. Example: 76 dp at density
        // 2.75 is 209 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    // Refresh the whole call UI
    public final void updateCallState() {
        Call foregroundCall = CallManager.getForegroundCall();
        int state = foregroundCall != null ? CallManager.getCallState(foregroundCall) : Call.STATE_DISCONNECTED;
        // A missing call, or one that is disconnecting or disconnected, is treated as ended.
        if (foregroundCall == null || state == Call.STATE_DISCONNECTED || state == Call.STATE_DISCONNECTING) {
            if (!callEnded) {
                callEnded = true;
                // The wake lock is released first so a screen blanked by proximity comes back on
                // to show the ended state.
                if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                    proximityWakeLock.release();
                }
                timerView.stop();
                timerView.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.call_ended);
                incomingActions.setVisibility(View.GONE);
                inCallControls.setAlpha(0.4f);
                endCallButton.setEnabled(false);
                if (pulseAnimator != null) {
                    pulseAnimator.cancel();
                    pulseAnimator = null;
                }
                // Without a call drawn earlier there is nothing to show, so the task runs at once;
                // otherwise the ended state stays up for 1.2 s.
                handler.postDelayed(new CallActionRunnable(this, 5), currentCall == null ? 0 : 1200);
            }
            return;
        }

        // A live call clears the latch so a later end runs the teardown again.
        callEnded = false;
        // Cancels the delayed post-call task and any other pending handler work, so a call that
        // comes back in time does not trigger it.
        handler.removeCallbacksAndMessages(null);
        inCallControls.setAlpha(1f);
        endCallButton.setEnabled(true);

        int currentState = CallManager.getCallState(foregroundCall);
        boolean isIncoming = (currentState == Call.STATE_RINGING);

        // Resolve the caller's name and display name
        CallerInfo callerInfo = CallerInfo.of(this, foregroundCall);
        String callKey = callerInfo.displayName(this) + "|" + callerInfo.number + "|" + callerInfo.photo;
        // The caller views are rebuilt only when the call object or its name, number or photo
        // changes, not on every audio or state update.
        if (foregroundCall != currentCall || !callKey.equals(lastCallKey)) {
            currentCall = foregroundCall;
            lastCallKey = callKey;

            nameView.setText(callerInfo.displayName(this));
            // The number line appears only when a name exists, the number is non-empty and it is
            // not withheld.
            boolean hasNumber = callerInfo.name != null && !callerInfo.number.isEmpty() && !callerInfo.withheld;
            numberView.setText(hasNumber ? CallerInfo.formatNumber(callerInfo.number) : "");
            numberView.setVisibility(hasNumber ? View.VISIBLE : View.GONE);

            // Avatar
            avatarContainer.removeAllViews();
            int accentColor = getColor(R.color.accent);

            GradientDrawable avatarDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{blendColor(accentColor, 0xFFFFFFFF, 0.25f),
                            blendColor(accentColor, 0xFF000000, 0.35f)});
            avatarDrawable.setShape(GradientDrawable.OVAL);
            avatarContainer.setBackground(avatarDrawable);
            // Clipping to the circular outline keeps a square photo inside the round avatar.
            avatarContainer.setOutlineProvider(new CircleOutlineProvider());
            avatarContainer.setClipToOutline(true);
            avatarContainer.setElevation(dpToPx(10));
            FrameLayout.LayoutParams avatarContentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            boolean photoLoaded = false;
            if (callerInfo.photo != null) {
                ImageView photoView = new ImageView(this);
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Any exception while loading the photo leaves photoLoaded false, so the initials
                // or icon are used instead.
                try {
                    photoView.setImageURI(callerInfo.photo);
                    avatarContainer.addView(photoView, avatarContentParams);
                    photoLoaded = true;
                } catch (Exception ignored) {}
            }
            if (!photoLoaded) {

                String callerName = callerInfo.name;
                String initials = null;
                if (callerName != null && !callerName.isEmpty() && !callerInfo.withheld) {
                    StringBuilder initialsBuilder = new StringBuilder();
                    // Takes the upper-cased first letter of up to two whitespace-separated words
                    // and skips words that start with a non-letter. Example: "mary 2nd ann" gives
                    // "MA". length() counts UTF-16 units, so a letter outside the BMP fills both
                    // slots.
                    for (String word : callerName.trim().split("\\s+")) {
                        if (!word.isEmpty() && Character.isLetter(word.codePointAt(0))) {
                            initialsBuilder.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
                            if (initialsBuilder.length() >= 2) {
                                break;
                            }
                        }
                    }
                    initials = initialsBuilder.toString();
                }
                // Initials are empty when no word starts with a letter; that case, like a missing
                // or withheld name, falls back to the generic person icon.
                if (initials != null && !initials.isEmpty()) {
                    TextView initialsView = createTextView(42, 0xFFFFFFFF, true);
                    initialsView.setText(initials);
                    avatarContainer.addView(initialsView, avatarContentParams);
                } else {
                    ImageView fallbackView = new ImageView(this);
                    fallbackView.setImageResource(R.drawable.ic_call_person);
                    fallbackView.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
                    fallbackView.setPadding(dpToPx(30), dpToPx(30), dpToPx(30), dpToPx(30));
                    avatarContainer.addView(fallbackView, avatarContentParams);
                }
            }
        }

        // Show or hide the pill
        labelView.setText(callerInfo.simLabel != null ? callerInfo.simLabel : "");
        if (callerInfo.simLabel != null) {
            // The 8 dp dot takes its colour from simColor and is drawn at the start of the pill
            // text.
            GradientDrawable dotDrawable = createCircleDrawable(callerInfo.simColor);
            dotDrawable.setSize(dpToPx(8), dpToPx(8));
            labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(dotDrawable, null, null, null);
        }
        labelView.setVisibility(callerInfo.simLabel != null ? View.VISIBLE : View.GONE);

        // Action buttons for incoming/call
        incomingActions.setVisibility(isIncoming ? View.VISIBLE : View.GONE);
        // The animator is created only once per ringing spell; a non-null pulseAnimator shows it
        // is already running.
        if (isIncoming && pulseAnimator == null) {
            // Last child of incomingActions is the answer cell, and child 0 of that cell is its
            // circle from createActionButton.
            View answerIcon = ((ViewGroup) incomingActions.getChildAt(incomingActions.getChildCount() - 1)).getChildAt(0);
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(answerIcon,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.09f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.09f));
            // Scale rises from 1 to 1.09 over 700 ms, then reverses, repeating until cancelled.
            pulseAnimator.setDuration(700);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
            pulseAnimator.start();
        }
        if (!isIncoming && pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }

        // Status text or running timer
        long connectTime = foregroundCall.getDetails().getConnectTimeMillis();
        // connectTime is in wall-clock milliseconds, so the elapsed time is converted into the
        // elapsedRealtime base the Chronometer counts from. Example: connected 90 s ago gives a
        // base of elapsedRealtime − 90000, so the timer shows 01:30.
        if (currentState == Call.STATE_ACTIVE && connectTime > 0) {
            timerView.setBase(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - connectTime));
            timerView.start();
            timerView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
        } else {
            timerView.stop();
            timerView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            // Any non-active state other than ringing or holding, such as dialing or an active
            // call whose connect time is not yet set, shows the calling text.
            statusView.setText(isIncoming ? R.string.call_incoming : currentState == Call.STATE_HOLDING ? R.string.call_on_hold : R.string.call_calling);
        }

        // Held banner shown while a second call is on hold
        Call heldCall = CallManager.findOtherHeldCall(foregroundCall);
        if (heldCall != null) {
            heldBannerView.setText(getString(R.string.call_held_banner, CallerInfo.of(this, heldCall).displayName(this)));
            heldBannerView.setVisibility(View.VISIBLE);
        } else {
            heldBannerView.setVisibility(View.GONE);
        }

        // Switch between the controls, the dialpad and the incoming layout
        inCallControls.setVisibility(isIncoming || dialpadVisible ? View.GONE : View.VISIBLE);
        dialpadContainer.setVisibility(isIncoming || !dialpadVisible ? View.GONE : View.VISIBLE);
        digitsView.setVisibility(isIncoming || !dialpadVisible ? View.GONE : View.VISIBLE);
        avatarContainer.setVisibility(dialpadVisible && !isIncoming ? View.GONE : View.VISIBLE);
        endCallButton.setVisibility(isIncoming ? View.GONE : View.VISIBLE);
        ((View) endCallButton.getParent()).setVisibility(isIncoming ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the Hide link's third of the row, so the end button
        // stays centred when the link is not shown.
        hideButton.setVisibility(isIncoming || !dialpadVisible ? View.INVISIBLE : View.VISIBLE);

        CallAudioState audioState = CallManager.audioState;

        // Mute
        muteButton.active = audioState != null && audioState.isMuted();
        muteButton.updateStyle();

        // Speaker button reflects the current audio route
        int currentRoute = audioState == null ? CallAudioState.ROUTE_EARPIECE : audioState.getRoute();
        // Bluetooth counts as available when its bit is set in the supported route mask, whether
        // or not it is the current route.
        boolean hasBluetooth = audioState != null && (audioState.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0;
        boolean speakerActive = currentRoute == CallAudioState.ROUTE_SPEAKER;
        // The one button covers both non-earpiece routes, so it shows as active for speaker or
        // Bluetooth.
        speakerButton.active = currentRoute == CallAudioState.ROUTE_BLUETOOTH || speakerActive;
        speakerButton.updateStyle();
        speakerButton.icon.setImageResource(currentRoute == CallAudioState.ROUTE_BLUETOOTH ? R.drawable.ic_call_bluetooth : R.drawable.ic_call_speaker);
        int speakerLabelRes = R.string.call_speaker;
        // Without Bluetooth the label stays "speaker". With Bluetooth it names the current route:
        // Bluetooth, speaker, or earpiece for anything else.
        if (hasBluetooth) {
            if (currentRoute == CallAudioState.ROUTE_BLUETOOTH) {
                speakerLabelRes = R.string.call_bluetooth;
            } else {
                speakerLabelRes = currentRoute != CallAudioState.ROUTE_SPEAKER ? R.string.call_earpiece : R.string.call_speaker;
            }
        }
        speakerButton.label.setText(speakerLabelRes);
        speakerButton.iconFrame.setContentDescription(speakerButton.activity.getString(speakerLabelRes));

        // Hold/resume, only when actually supported
        boolean holdSupported = foregroundCall.getDetails().can(Call.Details.CAPABILITY_HOLD) || foregroundCall.getDetails().can(Call.Details.CAPABILITY_SUPPORT_HOLD);
        holdButton.active = currentState == Call.STATE_HOLDING;
        holdButton.updateStyle();
        holdButton.label.setText(currentState == Call.STATE_HOLDING ? R.string.call_resume : R.string.call_hold);
        holdButton.iconFrame.setContentDescription(holdButton.activity.getString(holdButton.active ? R.string.call_resume : R.string.call_hold));
        // Disabled buttons are dimmed to 38% opacity; the enabled flag is stored on the button,
        // and the dimming is applied here.
        holdButton.enabled = holdSupported && (currentState == Call.STATE_ACTIVE || currentState == Call.STATE_HOLDING);
        holdButton.container.setAlpha(holdButton.enabled ? 1f : 0.38f);

        // Mute only while active or dialing
        boolean canControlAudio = currentState == Call.STATE_ACTIVE || currentState == Call.STATE_DIALING;
        muteButton.enabled = canControlAudio;
        muteButton.container.setAlpha(canControlAudio ? 1f : 0.38f);

        // Merge two calls into conference when possible, otherwise swap
        boolean nothingToMerge = foregroundCall.getConferenceableCalls().isEmpty();
        // INVISIBLE keeps the slot so addCallButton and holdButton do not move when there is
        // nothing to swap or merge.
        swapButton.container.setVisibility(heldCall == null && nothingToMerge ? View.INVISIBLE : View.VISIBLE);
        // Conferenceable calls switch the button to merge; otherwise it offers swap with the held
        // call.
        swapButton.icon.setImageResource(nothingToMerge ? R.drawable.ic_call_swap : R.drawable.ic_call_merge);
        swapButton.label.setText(nothingToMerge ? R.string.call_swap : R.string.call_merge);
        swapButton.iconFrame.setContentDescription(swapButton.activity.getString(nothingToMerge ? R.string.call_swap : R.string.call_merge));

        // Adding another call
        boolean canAdd = currentState == Call.STATE_ACTIVE || currentState == Call.STATE_HOLDING;
        addCallButton.enabled = canAdd;
        addCallButton.container.setAlpha(canAdd ? 1f : 0.38f);

        // The proximity lock is wanted only for an ongoing call on the earpiece with the dialpad
        // closed. Ringing, speaker, Bluetooth or the open dialpad all release it.
        boolean wantProximityHold = !isIncoming && !dialpadVisible && !speakerActive && currentRoute != CallAudioState.ROUTE_BLUETOOTH;
        if (proximityWakeLock != null) {
            if (wantProximityHold && !proximityWakeLock.isHeld()) {
                // The timeout of 4 × 3600 × 1000 = 14,400,000 ms (four hours) bounds how long the
                // lock can stay held if it is never released.
                proximityWakeLock.acquire(4 * 3600 * 1000L);
            } else if (!wantProximityHold && proximityWakeLock.isHeld()) {
                // The flag delays the screen turning back on until nothing is near the sensor, so
                // a phone still at the ear stays dark.
                proximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            }
        }
    }

    // Create generic text views
    public final TextView createTextView(float sizeSp, int color, boolean medium) {
        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);
        if (medium) {
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return textView;
    }

    /**
     * Width 0 with weight 1 makes siblings share a row's width equally.
     */
    public static LinearLayout.LayoutParams createWeightedParams() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    public static LinearLayout.LayoutParams createWrapParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Generate and return a circular-drawable
    public static GradientDrawable createCircleDrawable(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }

    public static final int AUDIO_ONLY = VideoProfile.STATE_AUDIO_ONLY;

    /**
     * Acts only on the exact ANSWER action, and answers audio-only and only when the foreground
     * call is still ringing. Any other intent, a null intent or a call past ringing is ignored.
     */
    public static void handleAnswerIntent(Intent intent) {
        boolean answerRequested = intent != null && "cloud.ixvoro.mobile.phone.ANSWER".equals(intent.getAction());
        if (!answerRequested) {
            return;
        }
        Call incomingCall = CallManager.getForegroundCall();
        if (incomingCall != null && CallManager.getCallState(incomingCall) == Call.STATE_RINGING) {
            incomingCall.answer(AUDIO_ONLY);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets an answer request reach an activity instance that is already running.
        handleAnswerIntent(intent);
    }

    // Merge into a conference when possible, otherwise resume the other call
    public static void mergeConference() {
        Call activeCall = CallManager.getForegroundCall();
        if (activeCall == null) {
            return;
        }
        if (!activeCall.getConferenceableCalls().isEmpty()) {
            activeCall.conference(activeCall.getConferenceableCalls().get(0));
            return;
        }
        Call otherCall = CallManager.findOtherHeldCall(activeCall);
        if (otherCall != null) {
            otherCall.unhold();
        }
    }

    @Override
    public final void onDestroy() {
        // Released here too, since the activity can be destroyed while the lock is still held.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }

        // Drops the delayed post-call task so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registers before refreshing so changes that arrive after the refresh are still delivered
        // while the activity is started.
        CallManager.listeners.add(this);
        updateCallState();
    }

    @Override
    public final void onStop() {
        // Unregisters so a stopped activity is no longer in CallManager's listener list.
        CallManager.listeners.remove(this);
        super.onStop();
    }
}
