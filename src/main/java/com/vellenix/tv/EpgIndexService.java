/*
 * Rebuilds the epg table from the downloaded epg.xml in the files directory. onHandleIntent
 * streams the XMLTV file through a pull parser and tracks the current programme's channel, start,
 * stop, title and description. It inserts one row each time a programme element closes with valid
 * times, and parseEpgDate turns textual start and stop values into epoch millis. The delete of old
 * rows and all the inserts share one transaction, so the table holds either the previous guide or
 * the complete new one. EpgUpdateService starts this service after saving a new file.
 */
package com.vellenix.tv;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class EpgIndexService extends IntentService {
    public EpgIndexService() {
        super("EpgIndexService");
    }

    /**
     * Parses an XMLTV date (yyyyMMddHHmmss, with its +hhmm / -hhmm offset or else read as UTC) to
     * millis; 0 when it cannot be parsed.
     */
    private final long parseEpgDate(String s) {
        long result = 0L;
        try {
            // Strips Z and spaces. A 14-digit stamp followed by " +0100" becomes 19 characters and
            // takes the offset pattern, while a bare 14-digit stamp, or one that ended in Z, stays
            // at 14 and is read as UTC.
            String normalized = StringsKt.replace(StringsKt.replace(s, "Z", "", false), " ", "", false);
            SimpleDateFormat sdf = new SimpleDateFormat(normalized.length() > 14 ? "yyyyMMddHHmmssZ" : "yyyyMMddHHmmss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(normalized);
            if (d != null) {
                result = d.getTime();
            }
        } catch (Exception ignored) {
        }
        // A value that fails to parse yields 0, which the caller's start and stop checks treat as
        // a missing time.
        return result;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            File file = new File(getFilesDir(), "epg.xml");
            // A missing file, or one under 5000 bytes, is not indexed, and the existing rows stay
            // untouched.
            if (!file.exists() || file.length() < 5000L) {
                return;
            }

            IPTVDb helper = new IPTVDb(this);
            SQLiteDatabase db = helper.getWritableDatabase();
            FileInputStream in = new FileInputStream(file);

            db.beginTransaction();
            try {
                // The delete sits inside the transaction, so the old rows survive until the
                // commit.
                db.execSQL("DELETE FROM epg");

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser p = factory.newPullParser();
                p.setInput(in, "UTF-8");

                // Holds the state of the programme being read, carried across parser events until
                // its closing tag.
                String channelId = "";
                long start = 0L;
                long end = 0L;
                String title = "";
                String desc = "";

                int event = p.getEventType();

                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = p.getName();
                        if (tag == null) {
                            event = p.next();
                            continue;
                        }
                        switch (tag) {
                            case "programme": {
                                // A programme skipped for its times leaves no title or desc to the next.
                                title = "";
                                desc = "";
                                String chAttr = p.getAttributeValue(null, "channel");
                                channelId = chAttr != null ? chAttr : "";

                                // start_timestamp, in epoch seconds, takes precedence over start,
                                // and an unparseable value counts as 0 seconds. For example,
                                // 1700000000 becomes 1700000000000 ms.
                                if (p.getAttributeValue(null, "start_timestamp") != null) {
                                    String sSec = p.getAttributeValue(null, "start_timestamp");
                                    java.lang.Long seconds = StringsKt.toLongOrNull(sSec);
                                    long sec = seconds != null ? seconds.longValue() : 0L;
                                    start = sec * 1000L;
                                } else if (p.getAttributeValue(null, "start") != null) {
                                    start = parseEpgDate(p.getAttributeValue(null, "start"));
                                } else {
                                    start = 0L;
                                }

                                if (p.getAttributeValue(null, "stop_timestamp") != null) {
                                    String sStopSec = p.getAttributeValue(null, "stop_timestamp");
                                    java.lang.Long seconds = StringsKt.toLongOrNull(sStopSec);
                                    long sec = seconds != null ? seconds.longValue() : 0L;
                                    end = sec * 1000L;
                                } else if (p.getAttributeValue(null, "stop") != null) {
                                    end = parseEpgDate(p.getAttributeValue(null, "stop"));
                                } else {
                                    end = 0L;
                                }
                                break;
                            }
                            case "title":
                                // nextText reads the element text and leaves the parser on that
                                // element's end tag, so the END_TAG branch sees title or desc, not
                                // programme.
                                title = p.nextText();
                                break;
                            case "desc":
                                desc = p.nextText();
                                break;
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        String tag = p.getName();
                        // A programme is stored only with a positive start and a stop after it; a
                        // missing time or a stop equal to the start drops it.
                        if (Intrinsics.areEqual(tag, "programme") && start > 0L && end > start) {
                            db.execSQL(
                                    "INSERT INTO epg(channel_name,start_time,end_time,title,description) VALUES(?,?,?,?,?)",
                                    new Object[]{channelId, start, end, title, desc}
                            );
                            // Reset so that a following programme cannot inherit these values.
                            title = "";
                            desc = "";
                            start = 0L;
                            end = 0L;
                        }
                    }
                    event = p.next();
                }

                db.setTransactionSuccessful();
            } finally {
                // Ending the transaction and closing the database and stream happen on both
                // success and failure; the outer catch then absorbs any error.
                db.endTransaction();
                db.close();
                in.close();
            }
        } catch (Throwable t) {
            // A malformed or unreadable file leaves the epg table as it was (the transaction is
            // not marked successful).
        }
    }
}
