// Stand-in for Google Analytics, an analytics service: newTracker reads the tracker settings from
// an XML resource (<string name="ga_trackingId">, <bool name="...">) and gives a Tracker that
// sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        // A new instance on every call, unlike the library, which keeps one per process.
        return new GoogleAnalytics(context.getApplicationContext());
    }

    public Tracker newTracker(int configResource) {
        Map<String, String> settings = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(configResource);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "name") : null;
                if (name != null) {
                    settings.put(name, parser.nextText().trim());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w(Tracker.TAG, "tracker settings not read", e);
        } finally {
            parser.close();
        }
        Log.i(Tracker.TAG, "new tracker " + settings);
        return new Tracker(settings.get("ga_trackingId"));
    }
}
