/*
 * Builds labelled call-control button columns for an activity. It re-renders their icons, labels,
 * enablement and colours from the held, remote-hold, mute and pending flags. scheduleTimeout
 * re-renders the controls, then arms a 30-second delayed check tagged with a per-kind request
 * counter. refreshControls reaches every view through a nullable field. dismiss detaches the
 * container, can restore the orientation and resets the call id and surface.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.NorveLixEngine;
import co.jalrizo.sessioncloud.R;
import co.norvelix.video.OwnedVideoSurface;

import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Builds the in-call control buttons and keeps their hold and mute state. dismiss() clears all view
 * references, so later refreshes touch no views.
 */
public final class CallControls {
    public final Activity activity;
    public FrameLayout containerView;
    /**
     * The orientation that dismiss(true) restores.
     */
    public int originalOrientation = 1;
    /**
     * An empty string means no active call; dismiss resets it to this.
     */
    public String callId = "";
    /**
     * -1 means no surface; dismiss resets it to this and passes the current value to removeViews
     * before clearing it.
     */
    public int surfaceId = -1;
    public boolean videoSending = true;
    public long callStartTime;
    public TextView statusText;
    public ImageButton holdButton;
    public ImageButton muteButton;
    public ImageButton pauseButton;
    public TextView holdPlaceholder;
    public boolean held;
    public boolean remoteHeld;
    public boolean muted;
    /**
     * Null means no hold request is in flight. TRUE labels the button Holding… and FALSE labels it
     * Resuming…, and while the value is non-null the hold button is disabled.
     */
    public Boolean holdPending;
    /**
     * Null when no mute request is in flight; any non-null value disables the mute button.
     */
    public Boolean mutePending;
    /**
     * Bumped by scheduleTimeout for each hold request, and muteCount for each mute request, giving
     * each delayed check its own id.
     */
    public int holdCount;
    public int muteCount;
    /** The engine's hold-failure counter for this call, as last seen in a call snapshot. */
    public long holdFailureSequence;
    
    /**
     * Bound to NorveLixEngine.holdCall, which takes a string and a boolean and returns an int.
     * muteAction below has the same shape for muteCall.
     */
    public final Function2 holdAction = new CallActionReference(2, NorveLixEngine.INSTANCE, NorveLixEngine.class, "holdCall", "holdCall(Ljava/lang/String;Z)I", 0, 0, 0);

    public final Function2 muteAction = new CallActionReference(2, NorveLixEngine.INSTANCE, NorveLixEngine.class, "muteCall", "muteCall(Ljava/lang/String;Z)I", 0, 0, 1);

    public CallControls(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Destructive outranks active: red for destructive, blue when active, otherwise translucent
     * grey. A disabled button is drawn at 55% opacity, so enablement must be set before this call,
     * as refreshControls does.
     */
    public static void styleButton(ImageButton button, boolean active, boolean destructive) {
        int baseColor;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        if (destructive) {
            baseColor = Color.rgb(190, 35, 45);
        }
        else if (active) {
            baseColor = Color.rgb(38, 105, 165);
        }
        else {
            baseColor = Color.argb(210, 65, 65, 65);
        }
        drawable.setColor(baseColor);
        button.setBackground(drawable);
        float alpha = 1.0f;
        if (!button.isEnabled()) {
            alpha = 0.55f;
        }
        button.setAlpha(alpha);
    }

    /**
     * Returns a vertical column holding a 48dp round button above a one-line label. With width 0
     * and weight 1, columns in a horizontal row share its width equally. filled is passed as both
     * active and destructive, so a filled button is red. refreshControls relies on the label being
     * the column's second child.
     */
    public final LinearLayout button(final int iconRes, final String label, final boolean filled, final Function1 action) {
        final ImageButton button = new ImageButton(this.activity);
        button.setImageResource(iconRes);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setColorFilter(Color.WHITE);
        button.setContentDescription(label);
        styleButton(button, filled, filled);
        button.setOnClickListener(new ButtonClickListener(action, button));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(this.dp(48), this.dp(48));
        button.setLayoutParams(buttonParams);
        TextView text = new TextView(this.activity);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        text.setTextSize(11.0f);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(1);
        LinearLayout column = new LinearLayout(this.activity);
        column.setGravity(Gravity.CENTER);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(button);
        ViewGroup.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        column.addView(text, textParams);
        final LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, this.dp(70), 1.0f);
        column.setLayoutParams(columnParams);
        return column;
    }

    public final int dp(final int value) {
        final float density = this.activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: at density 1.33, 48 gives 63.84, which
        // becomes 64.
        return (int)(value * density + 0.5f);
    }

    public final void dismiss(final boolean restoreOrientation) {
        final FrameLayout container = this.containerView;
        // With no container, the call does nothing, so a second dismiss skips all the resets
        // below.
        if (container == null) {
            return;
        }
        OwnedVideoSurface.removeViews(0L, this.surfaceId, container);
        final ViewParent parent = container.getParent();
        ViewGroup parentGroup = null;
        // The container is detached only when its parent is a ViewGroup; a null parent fails the
        // instanceof check and is skipped.
        if (parent instanceof ViewGroup) {
            parentGroup = (ViewGroup)parent;
        }
        if (parentGroup != null) {
            parentGroup.removeView(container);
        }
        this.containerView = null;
        if (restoreOrientation) {
            this.activity.setRequestedOrientation(this.originalOrientation);
        }
        // held, remoteHeld, muted, videoSending and both counters keep their values across
        // dismiss.
        this.callId = "";
        this.surfaceId = -1;
        this.holdPending = null;
        this.mutePending = null;
        this.holdButton = null;
        this.muteButton = null;
        this.statusText = null;
        this.holdPlaceholder = null;
        this.pauseButton = null;
    }

    public final void scheduleTimeout(ImageButton button, boolean isHold) {
        // Re-renders before arming the check, so the disabled state and pending label reflect the
        // pending flags as they are now.
        this.refreshControls();
        // the counter identifies this request for the delayed check
        int retryId;
        if (isHold) {
            final int holdCount = this.holdCount + 1;
            this.holdCount = holdCount;
            retryId = holdCount;
        }
        else {
            final int muteCount = this.muteCount + 1;
            this.muteCount = muteCount;
            retryId = muteCount;
        }
        // The check gets this object, the current container, the id and the kind, and runs 30
        // seconds later via the button. Example: two hold requests give ids 1 and 2, so the first
        // check carries 1 while holdCount is already 2.
        button.postDelayed(new HoldRetryRunnable(this, this.containerView, retryId, isHold), 30000L);
    }

    public final void refreshControls() {
        final boolean isHeld = this.held;
        // True when either side holds.
        final boolean inactive = isHeld || this.remoteHeld;
        final TextView holdPlaceholder = this.holdPlaceholder;
        if (holdPlaceholder != null) {
            // Shown only while either side holds, otherwise gone.
            holdPlaceholder.setVisibility(inactive ? View.VISIBLE : View.GONE);
        }
        final ImageButton pauseButton = this.pauseButton;
        if (pauseButton != null) {
            // Enabled only while neither side holds. It is styled as active whenever videoSending
            // is false.
            pauseButton.setEnabled(!inactive);
            styleButton(pauseButton, !this.videoSending, false);
        }
        final ImageButton holdButton = this.holdButton;
        if (holdButton != null) {
            // The button stays disabled until the pending hold or resume is cleared.
            holdButton.setEnabled(this.holdPending == null);
            int imageResource;
            if (this.held) {
                imageResource = R.drawable.ic_call_resume;
            }
            else {
                imageResource = R.drawable.ic_call_hold;
            }
            holdButton.setImageResource(imageResource);
            String contentDescription;
            if (this.held) {
                contentDescription = "Resume";
            }
            else {
                contentDescription = "Hold";
            }
            holdButton.setContentDescription(contentDescription);
            final ViewParent parent = holdButton.getParent();
            // Assumes the parent is the column built by button(). Any other parent type
            // throws ClassCastException.
            final View child = ((LinearLayout)parent).getChildAt(1);
            final TextView textView = (TextView)child;
            String text;
            // Every non-null Boolean equals TRUE or false, so the throw below is never reached;
            // null shows the resting label Hold or Resume.
            if (Objects.equals(this.holdPending, Boolean.TRUE)) {
                text = "Holding\u2026";
            }
            else if (Objects.equals(this.holdPending, false)) {
                text = "Resuming\u2026";
            }
            else {
                if (this.holdPending != null) {
                    throw new NoWhenBranchMatchedException();
                }
                String label;
                if (this.held) {
                    label = "Resume";
                }
                else {
                    label = "Hold";
                }
                text = label;
            }
            textView.setText(text);
            styleButton(holdButton, this.held, false);
        }
        final ImageButton muteButton = this.muteButton;
        if (muteButton != null) {
            muteButton.setEnabled(this.mutePending == null);
            int muteImageResource;
            if (this.muted) {
                muteImageResource = R.drawable.ic_call_unmute;
            }
            else {
                muteImageResource = R.drawable.ic_call_mute;
            }
            muteButton.setImageResource(muteImageResource);
            String muteDescription;
            if (this.muted) {
                muteDescription = "Unmute";
            }
            else {
                muteDescription = "Mute";
            }
            muteButton.setContentDescription(muteDescription);
            final ViewParent muteParent = muteButton.getParent();
            // Unlike hold, the mute label mirrors the content description and shows no pending
            // text; it makes the same cast to LinearLayout as the hold branch.
            final View muteChild = ((LinearLayout)muteParent).getChildAt(1);
            ((TextView)muteChild).setText(muteButton.getContentDescription());
            styleButton(muteButton, this.muted, false);
        }
        final TextView statusText = this.statusText;
        if (statusText != null) {
            // Joins the non-null parts with a middle dot: both flags give "Hold · Remote Hold",
            // one gives just its part, and neither gives an empty string, which hides the view.
            statusText.setText(CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[] { this.held ? "Hold" : null, this.remoteHeld ? "Remote Hold" : null }), " \u00b7 ", "", "", -1, "...", null));
            final CharSequence statusValue = statusText.getText();
            int visibility;
            if (statusValue.length() == 0) {
                visibility = View.GONE;
            }
            else {
                visibility = View.VISIBLE;
            }
            statusText.setVisibility(visibility);
        }
    }
}
