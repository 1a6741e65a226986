/*
 * Feeds XmlUtil a hand-written configuration through a Context whose resources return that text,
 * and checks that the two loaders throw for input they cannot use.
 */
package com.sr.resounding.util;

import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sr.resounding.objects.Note;
import com.sr.resounding.objects.NoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The game configuration's reader refuses what it can't play.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {
    /** A context whose game configuration is the given text. */
    private static Context configuredAs(String xml) {
        // The replacement Resources reuses the real assets, display metrics and configuration, so
        // only openRawResource differs.
        Context app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // Every raw resource id returns the same text, and each call builds a new stream,
                // so repeated opens read it from the start.
                return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            }
        };
        // Only getResources is replaced, so everything else comes from the real application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void aConfigurationWithAnotherRootIsRefused() {
        // The root is Game rather than Resounding.
        Context context = configuredAs("<Game><Notes/></Game>");
        assertThrows(XmlPullParserException.class, () -> XmlUtil.loadNoteConfiguration(context, null));
    }

    @Test
    public void aRoundWithAnUnknownPitchIsRefused() {
        // "H" is not a Note.Pitch, which makes loadGameModeConfiguration throw
        // IllegalArgumentException. It is given an empty note-configuration map.
        Context context = configuredAs("<Resounding><GameMode id=\"songs\"><round id=\"r\" name=\"R\">"
                + "<note pitch=\"H\" length=\"1\"/></round></GameMode></Resounding>");
        assertThrows(IllegalArgumentException.class, () -> XmlUtil.loadGameModeConfiguration(
                context, new HashMap<Note.Pitch, NoteConfig>(), "songs"));
    }
}
