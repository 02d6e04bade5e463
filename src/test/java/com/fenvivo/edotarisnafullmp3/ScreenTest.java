/*
 * Robolectric tests of the Audio281709 player screen: toolbar and control colours, the shuffle
 * toggle, keeping track info through a device turn, the blinking paused time, AspectRatioImageView
 * sizing, and the time, equality and theme helpers. Each test launches the screen through Host. It
 * then clicks views or menu items and calls Host.pump or Host.advance before it asserts, so every
 * check sees the state after that action. The static helpers below find views by id and read back
 * their text, visibility and colour filters.
 */
package com.fenvivo.edotarisnafullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * ARGB white with alpha 0x80, about half opacity; the tests expect it on indicators that are
     * off.
     */
    private static final int WHITE_DIMMED = 0x80ffffff;

    /**
     * Index i is a child of the RecyclerView as laid out, not an adapter position, so the row must
     * already be attached.
     */
    private static View row(Audio281709 activity, int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    /**
     * Pumps after the click so work the click schedules has run before the caller asserts.
     */
    private static void click(Audio281709 activity, int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    /**
     * Accepts either a Dialog or the screen; any other holder fails with a ClassCastException.
     */
    private static String text(Object holder, int id) {
        View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id)
                : ((Audio281709) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static int visibility(Audio281709 activity) {
        return activity.findViewById(R.id.time_current).getVisibility();
    }

    /**
     * Selects the stop item from the options menu Robolectric recorded, since there is no
     * on-screen button for it.
     */
    private static void stop(Audio281709 activity) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        Host.pump();
    }

    /**
     * Builds the tint the tests expect on icons; assertEquals compares filters by colour and mode,
     * not by instance.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void opensWithTitleAndToolbarColours() {
        Audio281709 activity = Host.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio281709_activity_title), toolbar.getTitle().toString());
        // Masking the options with DISPLAY_HOME_AS_UP gives 0 only when the up arrow is off.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        int primary = activity.getResources().getColor(R.color.primary);
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            assertEquals(tint(Color.WHITE), ((ImageView) activity.findViewById(id)).getColorFilter());
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertEquals(Color.WHITE, ((TextView) activity.findViewById(id)).getCurrentTextColor());
        }
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        assertEquals(tint(WHITE_DIMMED), shuffle.getColorFilter());
        assertEquals(tint(WHITE_DIMMED), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        // Each click toggles shuffle, so two clicks return the icon to the dimmed tint.
        click(activity, R.id.indicator_shuffle);
        assertEquals(tint(Color.WHITE), shuffle.getColorFilter());
        click(activity, R.id.indicator_shuffle);
        assertEquals(tint(WHITE_DIMMED), shuffle.getColorFilter());
        // The ad container is expected to be gone, as the AdManager setup hides it.
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void turningTheDeviceKeepsStatusAndTrackInfo() {
        ActivityController<Audio281709> controller = Host.launch();
        Audio281709 activity = controller.get();
        // Clicking the first row starts that track, so the following stop has something to clear.
        row(activity, 0).performClick();
        Host.pump();
        stop(activity);
        // stopping blanks the status; a fresh screen would read "No track"
        assertEquals("", text(activity, R.id.track_title));
        // A long press opens the track's context menu as an AlertDialog list.
        row(activity, 0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Object first = menu.getListView().getAdapter().getItem(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), first.toString());
        // Item 0 is "Track info"; picking it shows the info dialog that must survive the turn.
        shadowOf(menu).clickOnItem(0);
        Host.pump();
        Dialog shown = ShadowDialog.getLatestDialog();
        ScrollView scroll = shown.findViewById(R.id.scrollview);
        // The 40 px scroll is the state to carry across recreation.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        Audio281709 turned = turn(controller, shown);
        assertEquals("", text(turned, R.id.track_title));
        // The recreated screen holds the dialog flag and scroll offset in its own fields, which is
        // where the restored scroll comes from.
        assertTrue(turned.showingTrackInfo);
        assertEquals(40, turned.trackInfoScrollY);
        Dialog info = ShadowDialog.getLatestDialog();
        // A new dialog instance proves it was rebuilt, not the old one kept alive.
        assertNotSame(shown, info);
        assertTrue(info.isShowing());
        assertEquals("Tone A (440 Hz)", text(info, R.id.title_text));
        assertEquals("A plain sine tone at 440 Hz.", text(info, R.id.description_text));
        // This track has no artist, so that section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(40, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }

    /**
     * Turns the device: the screen is recreated. Robolectric's showDialog keeps no managed-dialog
     * record, so this does the platform's part: the old dialog goes with the old screen and the new
     * one re-shows dialog 2 (without its view state: the scroll must come from the screen's state).
     */
    private static Audio281709 turn(ActivityController<Audio281709> controller, Dialog shown) {
        // Recreate first, so controller.get below returns the new screen.
        controller.recreate();
        // The old dialog still belongs to the old screen and is closed by hand.
        shown.dismiss();
        // Dialog 2 is the track info dialog, re-shown on the recreated screen.
        controller.get().showDialog(2);
        Host.pump();
        return controller.get();
    }

    @Test
    public void pausedTimeBlinksUntilPlayOrStop() {
        Audio281709 activity = Host.launch().get();
        row(activity, 0).performClick();
        Host.pump();
        // After 1200 ms the time reads "0:01", because partial seconds are dropped (999 ms is
        // still "0:00").
        Host.advance(1200);
        click(activity, R.id.pause);
        assertEquals("0:01", text(activity, R.id.time_current));
        // "0:05" is the length the test expects for the first track.
        assertEquals("0:05", text(activity, R.id.time_total));
        assertBlinks(activity);
        click(activity, R.id.play);
        assertSteady(activity);
        click(activity, R.id.pause);
        assertBlinks(activity);
        stop(activity);
        assertSteady(activity);
    }

    /**
     * Starts visible, then flips every 500 ms; two invisible and visible cycles cover 2 s.
     */
    private static void assertBlinks(Audio281709 activity) {
        assertEquals(View.VISIBLE, visibility(activity));
        for (int i = 0; i < 2; i++) {
            Host.advance(500);
            assertEquals(View.INVISIBLE, visibility(activity));
            Host.advance(500);
            assertEquals(View.VISIBLE, visibility(activity));
        }
    }

    /**
     * Samples at 0, 500, 1000 and 1500 ms; the time must stay visible throughout, with no blink
     * phase.
     */
    private static void assertSteady(Audio281709 activity) {
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, visibility(activity));
            Host.advance(500);
        }
    }

    @Test
    public void aspectRatioImageViewFollowsDrawableAndRatioParent() {
        // The drawable is 2:1 inside a 400x300 ratio parent. Keeping width gives 400 x 400/2 =
        // 200, keeping height gives 300 x 2 = 600 by 300, and a 0.5 width ratio gives 0.5 x 400 =
        // 200 by 100.
        assertEquals("400x200", measure("width|height", null, ViewGroup.LayoutParams.WRAP_CONTENT));
        assertEquals("400x200", measure("width", null, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals("600x300", measure("height", null, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals("200x100", measure("width|height", "0.5", ViewGroup.LayoutParams.WRAP_CONTENT));

        Activity window = Robolectric.buildActivity(Activity.class).setup().get();
        // This view names contentAdLayout as its ratio parent, but no ancestor in this plain
        // Activity has that id and no drawable is set.
        AspectRatioImageView attached = new AspectRatioImageView(window, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioParent, "@id/contentAdLayout")
                .addAttribute(R.attr.aspectRatioWidth, "0.5").build());
        window.setContentView(attached);
        attached.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // With no ratio parent found, the exact 400 width spec is expected to stand.
        assertEquals(400, attached.getMeasuredWidth());
    }

    /** Measures a 2:1 image in a 400x300 ratio parent (grandparent) with the given settings. */
    private static String measure(String keep, String widthRatio, int size) {
        // The ratio parent is the grandparent, so the view must find it by id beyond its direct
        // parent.
        Context context = Host.app();
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectKeep, keep)
                .addAttribute(R.attr.aspectRatioParent, "@id/contentAdLayout");
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.aspectRatioWidth, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ratioParent = new FrameLayout(context);
        ratioParent.setId(R.id.contentAdLayout);
        FrameLayout inner = new FrameLayout(context);
        // The inner frame is fixed at 400x300, so the ratio parent's size reaches the view only
        // through the id lookup.
        ratioParent.addView(inner, new FrameLayout.LayoutParams(400, 300));
        // The size argument is used for both width and height of the view.
        inner.addView(view, new FrameLayout.LayoutParams(size, size));
        ratioParent.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        // Measuring the ratio parent exactly at 400x300 cascades down to the image view.
        ratioParent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void helpersFormatTimesCompareAndReadTheme() {
        assertEquals("0:00", TimeFormatter.format(999));
        // 3599999 ms is 59 min 59.999 s and shows without hours. The hour field appears from
        // 3600000 ms, and 36065000 ms = 10 h 1 min 5 s.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:01:05", TimeFormatter.format(36065000));
        assertTrue(EqualityUtils.areEqual(null, null));
        assertFalse(EqualityUtils.areEqual(null, "a"));
        assertFalse(EqualityUtils.areEqual("a", null));
        // A new String instance still counts as equal, so the comparison is by value.
        assertTrue(EqualityUtils.areEqual("a", new String("a")));
        Context plain = new ContextThemeWrapper(Host.app(), android.R.style.Theme_Material);
        // A theme that lacks the attribute yields 0, not an exception.
        assertEquals(0, ThemeAttributes.getAttrId(plain, R.attr.toolbar_theme));
        Context app = new ContextThemeWrapper(Host.app(), R.style.AppTheme);
        assertEquals(R.style.ToolbarTheme, ThemeAttributes.getAttrId(app, R.attr.toolbar_theme));
        ThemeAttributes.Style style = ThemeAttributes.getStyle(Host.app(), R.style.ToolbarTheme);
        // With ToolbarTheme, the alpha byte is halved from 0x80 to 0x40 and the red RGB part is
        // kept.
        assertEquals(0x40ff0000, ThemeAttributes.getDimmedColor(style, 0x80ff0000));
    }
}
