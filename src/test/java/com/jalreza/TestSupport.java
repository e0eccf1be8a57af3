/*
 * Shared Robolectric helpers for the tests: they build a shown activity, pump the main looper
 * while polling a condition, search a view tree by type, and compile attribute name/value pairs
 * into a binary XML block so a view's AttributeSet constructor can run without a layout resource.
 * Robolectric runs queued main-thread work only when the looper is idled, so every poll idles as
 * well, letting callbacks posted from other threads land before the condition is asked. The two
 * pollers differ: waitFor checks before idling, sleeps 10 ms and ends with an assert, while
 * idleUntil idles before checking, sleeps 20 ms and fails with "timed out".
 */
package com.jalreza;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.res.android.ResourceTypes.RES_XML_END_ELEMENT_TYPE;
import static org.robolectric.res.android.ResourceTypes.RES_XML_START_ELEMENT_TYPE;

import android.app.Activity;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.res.android.ResourceTypes.ResStringPool_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_attrExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_endElementExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_node;
import org.robolectric.res.android.ResourceTypes.Res_value;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

/** Helpers the Robolectric tests share. */
public final class TestSupport {
    private TestSupport() {
    }

    /** An activity set up, its window shown. */
    public static Activity shownActivity() {
        // setup() runs create, start, postCreate, resume and visible, so the decor view is
        // attached and has a view root before appVisible uses it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        appVisible(activity, true);
        return activity;
    }

    /** What the window manager does when the activity's window is shown or hidden. */
    public static void appVisible(Activity activity, boolean visible) {
        // getViewRootImpl() is null until the decor view is attached, so this needs an activity
        // that is already set up; idling afterwards runs whatever the visibility dispatch posted.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until done holds, for 10 s at most (1000 tries 10 ms apart); asserts it then. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is asked before each pass, so one that already holds costs no idling or
        // sleep.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Asked once more so the last idle counts; a condition that never held fails here with a
        // bare assertion error.
        assertTrue(done.getAsBoolean());
    }

    /** idleUntil(1000, done): 20 s at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(1000, done);
    }

    /** Runs the main looper, then asks done, every 20 ms, tries times at most; fails "timed out" if it never holds. */
    public static void idleUntil(int tries, BooleanSupplier done) throws InterruptedException {
        // Idling comes before the check, so work the caller queued just before the call runs
        // before the first ask; zero or fewer tries fails at once without idling.
        for (int i = 0; i < tries; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) { return; }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The first view of this type in v's tree, v itself first, depth first. */
    public static <V extends View> V find(View v, Class<V> type) {
        // A matching view is returned before its children are searched, so a matching ViewGroup
        // hides any matches inside it.
        if (type.isInstance(v)) { return type.cast(v); }
        // The instanceof test in the loop condition ends the loop at once for a plain View, which
        // then returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) { return found; }
        }
        return null;
    }

    /**
     * The attributes as a compiled layout holds them (no namespace), as a view is inflated with:
     * attrs("media", "M", ...).
     */
    public static AttributeSet attrs(String... nameValue) throws Exception {
        // Little-endian, as binary XML chunks are; the 4096-byte buffer bounds how many and how
        // long the pairs can be.
        ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        ResStringPool_header.Writer pool = new ResStringPool_header.Writer();
        // Every attribute is recorded on a single element named "v" with a null namespace.
        ResXMLTree_attrExt.Writer start = new ResXMLTree_attrExt.Writer(buf, pool, null, "v");
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < nameValue.length; i += 2) {
            // The value is pooled once and its index serves as both the raw value and the
            // TYPE_STRING typed value, so the parser reports it as plain text.
            int v = pool.string(nameValue[i + 1]);
            start.attr(-1, pool.string(nameValue[i]), v, new Res_value((byte) Res_value.TYPE_STRING, v), nameValue[i]);
        }
        ResXMLTree_endElementExt.Writer end = new ResXMLTree_endElementExt.Writer(buf, pool, null, "v");
        // The header wraps one start node carrying the attributes and the end node that closes it.
        ResXMLTree_header.write(buf, pool, () -> {
            ResXMLTree_node.write(buf, RES_XML_START_ELEMENT_TYPE, start::write);
            ResXMLTree_node.write(buf, RES_XML_END_ELEMENT_TYPE, end::write);
        });
        // Only the bytes written so far (up to position) are copied; the parser XmlBlock returns
        // also implements AttributeSet.
        XmlResourceParser p = new XmlBlock(Arrays.copyOf(buf.array(), buf.position())).newParser();
        // Skips START_DOCUMENT so the parser stands on the element, where its attributes can be
        // read.
        while (p.next() != XmlPullParser.START_TAG) {
        }
        return p;
    }
}
