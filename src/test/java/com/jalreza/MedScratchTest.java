package com.jalreza;

import android.app.Activity;
import com.jalreza.common.Http;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MedScratchTest {
    @Test
    public void t() throws Exception {
        AdServer s = AdServer.start();
        s.answer("api.sdk.example/sc/", 200, "{}");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AdstirView v = new AdstirView(a, "M", 3);
        a.setContentView(v);
        System.out.println("DBG attached=" + v.isAttachedToWindow() + " vis=" + v.getWindowVisibility() + " url=" + Http.ADSTIR_SDKCONFIG());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("DBG after idle vis=" + v.getWindowVisibility() + " decor=" + a.getWindow().getDecorView().getWindowVisibility()+ " dv=" + a.getWindow().getDecorView().getVisibility());
        Object root = a.getWindow().getDecorView().getViewRootImpl();
        for (String f : new String[]{"mAppVisible","mViewVisibility","mFirst","mStopped","mForceDecorViewVisibility"}) {
            try { System.out.println("DBG " + f + "=" + org.robolectric.util.ReflectionHelpers.getField(root, f)); } catch (Throwable e) { System.out.println("DBG " + f + " " + e); }
        }
        System.out.println("DBG get=" + Http.getHttp(Http.ADSTIR_SDKCONFIG() + "?x=1", 5, null));
        Thread.sleep(1000);
        System.out.println("DBG req=" + s.requests());
        s.stop();
    }
}
