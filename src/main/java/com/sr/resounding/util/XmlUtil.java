/*
 * Reads the game configuration from the raw XML resource game_config with a pull parser. One
 * method collects per-pitch note settings from the Notes element. The other collects the rounds of
 * one named game mode and fills each note from the note map, so the note configuration has to be
 * loaded first. Both walk the children of the root Resounding element and hand anything they don't
 * handle to skip, which consumes the whole subtree.
 */
package com.sr.resounding.util;

import android.content.Context;
import android.media.SoundPool;
import android.util.Xml;

import com.sr.resounding.R;
import com.sr.resounding.objects.Note;
import com.sr.resounding.objects.NoteConfig;
import com.sr.resounding.objects.RoundConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtil
{
    // We don't use namespaces
    public static final String ns = null;

    /**
     * Returns a map keyed by pitch, where a later note with the same pitch replaces an earlier
     * one; the stream is closed in finally whether parsing succeeds or throws.
     */
    public static HashMap<Note.Pitch, NoteConfig> loadNoteConfiguration(Context context, SoundPool soundPool)
            throws Exception
    {
        HashMap<Note.Pitch, NoteConfig> configs = new HashMap<Note.Pitch, NoteConfig>();
        InputStream is = context.getResources().openRawResource(R.raw.game_config);

        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            // nextTag moves past the prolog and whitespace to the first start tag, and require
            // throws unless that tag is Resounding.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, "Resounding");

            // The loop stops at the first end tag at this level, which is the root's closing tag;
            // text and other events are passed over by the continue.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                if (parser.getName().equals("Notes"))
                {
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        // Every child of Notes must be a note element, or require throws.
                        parser.require(XmlPullParser.START_TAG, ns, "note");

                        String pitch = parser.getAttributeValue(ns, "pitch");
                        String sound_file = parser.getAttributeValue(ns, "sound_file");
                        String block_img_0 = parser.getAttributeValue(ns, "block_img_0");
                        String block_img_1 = parser.getAttributeValue(ns, "block_img_1");
                        String tex_offset = parser.getAttributeValue(ns, "tex_offset");
                        String staff_offset = parser.getAttributeValue(ns, "staff_offset");

                        NoteConfig config = new NoteConfig(context, soundPool, pitch, sound_file, block_img_0,
                                block_img_1, tex_offset, staff_offset);
                        configs.put(config.getPitch(), config);

                        // A note must have no content, as a self-closing tag does: the very next
                        // event has to be its end tag, or require throws.
                        parser.next();
                        parser.require(XmlPullParser.END_TAG, ns, "note");
                    }

                    parser.require(XmlPullParser.END_TAG, ns, "Notes");
                }
                else
                {
                    // Any other child of the root is consumed whole, so the outer loop resumes at
                    // the next sibling.
                    skip(parser);
                }

            }
        }
        finally
        {
            is.close();
        }

        return configs;
    }

    /**
     * Returns, in document order, the rounds of every GameMode whose id equals gameMode, or an
     * empty list if none matches; noteConfigurations must hold each pitch the rounds use.
     */
    public static List<RoundConfig> loadGameModeConfiguration(Context context,
                                                              HashMap<Note.Pitch, NoteConfig> noteConfigurations,
                                                              String gameMode) throws Exception
    {
        List<RoundConfig> rounds = new ArrayList<RoundConfig>();
        InputStream is = context.getResources().openRawResource(R.raw.game_config);

        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, "Resounding");

            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                // Other GameMode elements and other elements are skipped whole.
                if (parser.getName().equals("GameMode") && parser.getAttributeValue(ns, "id").equals(gameMode))
                {
                    // Found game mode.
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        // Inside a matching mode, every child must be a round, and every child of
                        // a round must be a note.
                        parser.require(XmlPullParser.START_TAG, ns, "round");

                        String id = parser.getAttributeValue(ns, "id");
                        String name = parser.getAttributeValue(ns, "name");
                        List<Note> notes = new ArrayList<Note>();

                        while (parser.next() != XmlPullParser.END_TAG)
                        {
                            if (parser.getEventType() != XmlPullParser.START_TAG)
                            {
                                continue;
                            }

                            parser.require(XmlPullParser.START_TAG, ns, "note");

                            Note note = new Note();
                            // The pitch text must be the exact name of a Note.Pitch constant,
                            // since valueOf throws otherwise; length is parsed as a float, so
                            // "0.5" gives 0.5f.
                            note.setPitch(Note.Pitch.valueOf(parser.getAttributeValue(ns, "pitch")));
                            note.setLength(Float.parseFloat(parser.getAttributeValue(ns, "length")));
                            // The lookup result is used directly, so a pitch that is missing from
                            // noteConfigurations throws a NullPointerException here.
                            note.setNote(noteConfigurations.get(note.getPitch()).getNote());
                            notes.add(note);

                            parser.next();
                            parser.require(XmlPullParser.END_TAG, ns, "note");
                        }

                        parser.require(XmlPullParser.END_TAG, ns, "round");

                        rounds.add(new RoundConfig(id, name, notes));
                    }
                }
                else
                {
                    skip(parser);
                }
            }
        }
        finally
        {
            is.close();
        }

        return rounds;
    }

    /**
     * Consumes the subtree of the current start tag and returns with the parser on the matching
     * end tag; for <a><b/></a>, b raises depth to 2, b's end lowers it to 1, and a's end lowers it
     * to 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // The parser must be on a start tag; otherwise this throws IllegalStateException.
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }

        int depth = 1;

        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
